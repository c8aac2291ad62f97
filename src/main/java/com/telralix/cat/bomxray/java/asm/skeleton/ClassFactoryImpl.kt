/*
 * Builds a JavaClass skeleton from an ASM ClassNode tree. The injected factories convert each raw
 * value (version, access bits, internal names, descriptors, signatures) into skeleton types. The
 * class is built first, then every field and method node is converted against it, so each member's
 * declaringClass points back to the same JavaClass. For each method, the instruction list is
 * scanned to record the types it instantiates, the fields it touches and the methods it invokes.
 * Collections that come out empty are not assigned at all.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.asm.AccessFlag
import com.telralix.cat.bomxray.java.asm.OpcodeHelper
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaField
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers

import mu.KotlinLogging

import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.springframework.stereotype.Component

@Component
internal class ClassFactoryImpl(
    private val typeFactory: JavaTypeFactory,
    private val classVersionFactory: ClassVersionFactory,
    private val classNameFactory: ClassNameFactory,
    private val genericSignatureFactory: GenericSignatureFactory,
    private val classQualifiersFactory: ClassQualifiersFactory,
    private val fieldQualifiersFactory: FieldQualifiersFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodQualifiersFactory: MethodQualifiersFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val annotationFactory: AnnotationFactory,
    private val invokeDynamicHandler: InvokeDynamicHandler
) : ClassFactory {
    /**
     * The class object is completed inside apply before any member is created, because
     * createMethod reads owner.kind to work out method qualifiers.
     */
    override fun create(classNode: ClassNode) =
        JavaClass().apply {
            version = classVersionFactory.create(classNode.version)
            kind = classNode.kind
            qualifiers = classQualifiersFactory.create(classNode.access)
            name = classNameFactory.create(classNode.name)
            genericSignature = classNode.signature?.let { genericSignatureFactory.create(it) }
            // superName is null when the class file names no superclass, and that case gives an
            // empty set; otherwise the set holds exactly one name.
            supers = classNode.superName?.let { setOf(classNameFactory.create(it)) } ?: emptySet()
            interfaces = classNode.interfaces?.let { it.map { classNameFactory.create(it) }.toSet() } ?: setOf()
            outerClass = classNode.outerClass?.let { classNameFactory.create(it) }
            sourceFilename = classNode.sourceFile
            annotations = annotationFactory.create(classNode)
        }.also {
            log.trace{"Class: ${it}"}

            // Fields and methods are assigned only when non-empty, so a class without them keeps
            // whatever value JavaClass starts with.
            val fields = classNode.fields.asSequence().map { fieldNode ->
                createField(it, fieldNode).also {
                    log.trace{"Field: ${it}"}
                }
            }.toMutableSet()
            if (fields.isNotEmpty()) {
                it.fields = fields
            }

            val methods = classNode.methods.asSequence().map { methodNode ->
                createMethod(it, methodNode).also {
                    log.trace{"Method: ${it}"}
                }
            }.toMutableSet()
            if (methods.isNotEmpty()) {
                it.methods = methods
            }
        }

    private fun createField(owner: JavaClass, fieldNode: FieldNode) =
        JavaField().apply {
            declaringClass = owner
            qualifiers = fieldQualifiersFactory.create(fieldNode.access)
            name = fieldNameFactory.create(fieldNode.name)
            descriptor = fieldDescriptorFactory.create(fieldNode.desc)
            genericSignature = fieldNode.signature?.let { genericSignatureFactory.create(it) }
            annotations = annotationFactory.create(fieldNode)
        }

    private fun createMethod(owner: JavaClass, methodNode: MethodNode) =
        JavaMethod().apply {
            declaringClass = owner
            // Method qualifiers depend on the owning class kind as well as the method's access
            // bits.
            qualifiers = methodQualifiersFactory.create(owner.kind, methodNode.access)
            name = methodNameFactory.create(methodNode.name)
            descriptor = methodDescriptorFactory.create(methodNode.desc)
            genericSignature = methodNode.signature?.let { genericSignatureFactory.create(it) }
            // Unlike supers and interfaces, exceptions stays null when ASM supplies no exceptions
            // list, rather than becoming an empty set.
            exceptions = methodNode.exceptions?.let { it.map { classNameFactory.create(it) }.toSet() }
            annotations = annotationFactory.create(methodNode)
        }.apply {
            // Reference collection runs after the method's own properties are set, and it writes
            // into the same JavaMethod.
            collectReferences(methodNode)
        }

    /**
     * Walks every instruction once. Types and fields go into sets, so repeats collapse.
     * Invocations go into a list kept in encounter order and are de-duplicated only at the end.
     */
    private fun JavaMethod.collectReferences(methodNode: MethodNode) {
        val instantiatedTypes = mutableSetOf<JavaType>()
        val accessedFields = mutableSetOf<FieldSignature>()
        val invokedMethods = mutableListOf<MethodInvoke>()

        methodNode.instructions.iterator().forEach { instruction ->
            when (instruction) {
                // object creation
                is TypeInsnNode -> {
                    // TypeInsnNode also carries ANEWARRAY, CHECKCAST and INSTANCEOF, but only NEW
                    // counts as an instantiation. Its desc is an internal name such as
                    // java/util/ArrayList, hence getObjectType.
                    if (instruction.opcode == Opcodes.NEW) {
                        val type = Type.getObjectType(instruction.desc)
                        instantiatedTypes.add(typeFactory.create(type))
                    }
                }

                // array creation
                is MultiANewArrayInsnNode -> {
                    // Here desc is a full array descriptor, for example [[Ljava/lang/String; with
                    // dims 2. That records both the String element type and a two-dimensional
                    // array of String.
                    val type = Type.getType(instruction.desc)
                    val elementType = typeFactory.create(type.elementType)
                    instantiatedTypes.add(elementType)
                    val arrayType = JavaArrayType(elementType, instruction.dims)
                    instantiatedTypes.add(arrayType)
                }

                // field access
                is FieldInsnNode -> {
                    // A field instruction carries no access flags of the target field, so its
                    // signature gets empty qualifiers.
                    val owner = classNameFactory.create(instruction.owner)
                    val name = fieldNameFactory.create(instruction.name)
                    val descriptor = fieldDescriptorFactory.create(instruction.desc)
                    accessedFields.add(
                        FieldSignature(
                            owner,
                            name,
                            descriptor,
                            Qualifiers.empty()
                        )
                    )
                }

                // method invoke
                is MethodInsnNode -> {
                    val owner = classNameFactory.create(instruction.owner)
                    val name = methodNameFactory.create(instruction.name)
                    val descriptor = methodDescriptorFactory.create(instruction.desc)
                    // The kind records which invoke opcode made the call, alongside the target's
                    // owner, name and descriptor.
                    val kind = OpcodeHelper.invokeKindOf(instruction.opcode)
                    invokedMethods.add(
                        MethodInvoke(
                            kind,
                            MethodSignature(
                                owner,
                                name,
                                descriptor,
                                Qualifiers.empty()
                            )
                        )
                    )
                }

                // dynamic invoke
                is InvokeDynamicInsnNode -> {
                    // An invokedynamic instruction names no owner class, so turning it into a
                    // MethodInvoke is left to the handler.
                    invokedMethods.add(invokeDynamicHandler.methodInvokeOf(instruction))
                }
            }
        }

        if (instantiatedTypes.isNotEmpty()) {
            this.instantiatedTypes = instantiatedTypes
        }
        if (accessedFields.isNotEmpty()) {
            this.accessedFields = accessedFields
        }
        if (invokedMethods.isNotEmpty()) {
            // distinct() drops repeated calls and keeps the first occurrence of each, so the
            // original call order survives.
            this.invokedMethods = invokedMethods.distinct()
        }
    }

    private companion object {
        val log = KotlinLogging.logger {}

        /**
         * The interface check comes first because annotation types carry both the interface and
         * the annotation flags. Enum and record are tested next, and anything else is a plain
         * class.
         */
        val ClassNode.kind: ClassKind
            get() = access.let { flags ->
                when {
                    AccessFlag.INTERFACE.`is`(flags) -> {
                        if (AccessFlag.ANNOTATION.`is`(flags))
                            ClassKinds.ANNOTATION_KIND
                        else
                            ClassKinds.INTERFACE_KIND
                    }

                    AccessFlag.ENUM.`is`(flags) -> ClassKinds.ENUM_KIND
                    AccessFlag.RECORD.`is`(flags) -> ClassKinds.RECORD_KIND
                    else -> ClassKinds.CLASS_KIND
                }
            }

        /**
         * True only when the method is neither abstract nor native, that is, when it is expected
         * to carry bytecode.
         */
        fun hasBody(methodNode: MethodNode) =
            !AccessFlag.ABSTRACT.`is`(methodNode.access) && !AccessFlag.NATIVE.`is`(methodNode.access)
    }
}
