/*
 * Turns an invokedynamic instruction into a MethodInvoke by converting its name, descriptor,
 * bootstrap handle and bootstrap arguments into skeleton types and then choosing one of two
 * shapes. Call sites bootstrapped by LambdaMetafactory with the expected argument shape become a
 * static call to a synthetic invoker nested in the lambda implementation's owner. All other call
 * sites become a static call to an invoker nested in the bootstrap method's owner. Both paths end
 * in invoke, whose per-instance cache makes equal targets share one MethodSignature.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.google.common.hash.Hashing
import com.telralix.cat.bomxray.java.type.JavaObject
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.java.type.of
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.InvokeKind
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.type.MethodType
import mu.KotlinLogging
import org.objectweb.asm.Handle
import org.objectweb.asm.Type
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.lang.invoke.LambdaMetafactory
import java.nio.charset.StandardCharsets

/**
 * Helper to resolve {@link InvokeDynamicInsnNode} to a {@link MethodInvoke}.
 *
 * Coercing varity of 'idynamic' invocations that {@link MethodInvoke} can not represent is attempted:
 *
 * <dl>
 *     <dt>Lambdas</dt>
 *     <dd>Use synthetic owner</dd>
 *
 *     <dt>Everything else</dt>
 *     <dd>Borrow (nonphysical) owner of boostrap method</dd>
 * </dl>
 *
 * N.B. {@link InvokeDynamicHandler} is NOT thread-safe or re-usable, create fresh instances as needed.
 */
@Component
@Scope("prototype")
class InvokeDynamicHandler(

        private val typeFactory: JavaTypeFactory,
        private val classNameFactory: ClassNameFactory,
        private val methodNameFactory: MethodNameFactory,
        private val methodDescriptorFactory: MethodDescriptorFactory,
        private val memberHandleFactory: MemberHandleFactory

)
{
    /**
     * Cache so that repeated invocations of the same method share one signature instance
     */
    private val methodSignatures = mutableMapOf<Triple<ClassName, MethodName, MethodDescriptor>, MethodSignature>()

    /**
     * Both paths return a static invoke, and its signature may be an instance created by an
     * earlier call on this same handler.
     */
    fun methodInvokeOf(instruction: InvokeDynamicInsnNode): MethodInvoke
    {
        val name = methodNameFactory.create(instruction.name)
        val descriptor = methodDescriptorFactory.create(instruction.desc)
        // The cast throws ClassCastException if the factory returns a handle that is not a
        // MethodHandle.
        val bootstrap = memberHandleFactory.create(instruction.bsm) as MethodHandle
        // Arguments are converted before classification because isLambda tests them against
        // skeleton types, not ASM types; a null element throws NullPointerException.
        val bootstrapArguments = instruction.bsmArgs.map { convertBootstrapArgument(it!!) }

        val request = InvokeDynamicRequest(name, descriptor, bootstrap, bootstrapArguments)

        return when
        {
            isLambda(request) -> resolveLambda(request)
            else -> resolveFallback(request)
        }

    }

    /**
     * ASM Types and Handles become skeleton types and constants pass through untouched; any other
     * kind is returned unchanged after a warning instead of failing.
     */
    private fun convertBootstrapArgument(source: Any): Any
    {
        return when (source)
        {
            is Type -> typeFactory.create(source)
            is Handle -> memberHandleFactory.create(source)

            is Int, is Float, is Long, is Double, is String -> source

            else -> source
                .also { log.warn { "Unhandled bootstrap argument conversion: $it" } }
        }
    }

    /**
     * For example, com/example/Foo and Invoker_run give com/example/Foo$Invoker_run.
     */
    private fun nestedClassName(parent: ClassName, name: String): ClassName
    {
        return classNameFactory.create("${parent.internalName}\$$name")
    }

    private fun invoke(kind: InvokeKind, owner: ClassName, name: MethodName, descriptor: MethodDescriptor): MethodInvoke
    {
        val key = Triple(owner, name, descriptor)
        // Only the owner, name and descriptor of the caller's signature are used. The first
        // request for a key creates the cached instance with empty qualifiers, and later equal
        // requests reuse that instance.
        val ref = methodSignatures.getOrPut(key)
        {
            MethodSignature(
                owner, name, descriptor, Qualifiers.empty()
            )
        }

        return MethodInvoke(kind, ref)
    }

    private fun isLambda(request: InvokeDynamicRequest): Boolean
    {
        if (request.bootstrap.owner != LAMBDA_METAFACTORY_CLASS_NAME)
        {
            return false
        }

        if (request.bootstrap.name !in LAMBDA_METAFACTORY_METHOD_NAMES)
        {
            return false
        }

        // Fewer than three arguments cannot hold the method type, implementation handle and
        // instantiated method type that LambdaMetafactory expects, so such call sites take the
        // fallback.
        if (request.arguments.size < 3)
        {
            return false
        }

        // This depends on typeFactory producing MethodType for ASM method types and on
        // memberHandleFactory producing MethodHandle for method handles.
        return request.arguments[0] is MethodType &&
                request.arguments[1] is MethodHandle &&
                request.arguments[2] is MethodType

    }

    private fun resolveLambda(request: InvokeDynamicRequest): MethodInvoke
    {
        // Call this only after isLambda returned true, which ensures that index 1 holds a
        // MethodHandle.
        val implementation = request.arguments[1] as MethodHandle

        val ref = createLambdaBootstrapMethodSignature(implementation)

        return invoke(InvokeKinds.STATIC_KIND, ref.owner, ref.name, ref.descriptor)
    }

    /**
     * Create a MethodSignature on a synthetic invoker class nested in the owner of the lambda implementation.
     */
    private fun createLambdaBootstrapMethodSignature(implementation: MethodHandle): MethodSignature
    {
        // Characters other than letters, digits and underscore become underscores, so
        // lambda$main$0 in Foo gives the owner Foo$Invoker_lambda_main_0.
        val suffix = NON_WORD_CHARACTERS.replace(implementation.name.name, replacement = "_")
        val owner = nestedClassName(implementation.owner, INVOKER_NESTED_CLASS_NAME_PREFIX + suffix)
        val name = INVOKER_INVOKE_METHOD_NAME
        // The invoker takes no parameters and returns the type of its own nested owner class.
        val descriptor = MethodDescriptor(
            emptyList(), typeFactory.create(Type.getType(owner.descriptor))
        )

        return MethodSignature(
            owner, name, descriptor, Qualifiers.of("static", "synthetic")
        )
    }

    private fun resolveFallback(request: InvokeDynamicRequest): MethodInvoke
    {
        val ref = createFallbackBootstrapMethodSignature(request)

        return invoke(InvokeKinds.STATIC_KIND, ref.owner, ref.name, ref.descriptor)
    }

    /**
     * Create a MethodSignature on a synthetic invoker class nested in the bootstrap owner, named after a hash of the
     * bootstrap descriptor; every bootstrap argument is appended as an Object parameter.
     */
    private fun createFallbackBootstrapMethodSignature(request: InvokeDynamicRequest): MethodSignature
    {
        val hasher = Hashing.sha1().newHasher()
        // Only the bootstrap's parameter and return descriptors feed the hash, not its owner or
        // name, so bootstraps with identical descriptors hash alike.
        request.bootstrap.descriptor.parameters.forEach { hasher.putString(it.java.descriptor, StandardCharsets.UTF_8) }
        hasher.putString(request.bootstrap.descriptor.returns.java.descriptor, StandardCharsets.UTF_8)

        val hash = hasher.hash().toString()

        // Keeps the first eight hex characters of the SHA-1 digest. Unlike the lambda path, the
        // call-site name is not passed through NON_WORD_CHARACTERS.
        val suffix = "${request.name.name}_${hash.substring(0, 8)}"
        val owner = nestedClassName(request.bootstrap.owner, INVOKER_NESTED_CLASS_NAME_PREFIX + suffix)
        val name = INVOKER_INVOKE_METHOD_NAME

        val parameters = mutableListOf<com.telralix.cat.bomxray.skeleton.type.Type>()
        parameters.addAll(request.descriptor.parameters)
        // One JavaObject parameter is appended per bootstrap argument, whatever its real type: a
        // call site (String, int) with two bootstrap arguments gives (String, int, Object,
        // Object).
        request.arguments.forEach { parameters.add(JavaObject) }

        val descriptor = MethodDescriptor(parameters, request.descriptor.returns)

        return MethodSignature(
            owner, name, descriptor, Qualifiers.of("static", "synthetic")
        )
    }

    companion object
    {
        private val log = KotlinLogging.logger {}

        /**
         * {@link LambdaMetafactory} is used by javac to implement lambdas.
         */
        private val LAMBDA_METAFACTORY_CLASS_NAME = ClassName.of(LambdaMetafactory::class)

        private val LAMBDA_METAFACTORY_METHOD_NAME = MethodName("metafactory")
        private val LAMBDA_METAFACTORY_ALT_METHOD_NAME = MethodName("altMetafactory")

        // Either entry point counts as a lambda bootstrap; isLambda inspects only the first three
        // arguments, so any extra altMetafactory arguments are ignored.
        private val LAMBDA_METAFACTORY_METHOD_NAMES = setOf(LAMBDA_METAFACTORY_METHOD_NAME, LAMBDA_METAFACTORY_ALT_METHOD_NAME)

        private val INVOKER_NESTED_CLASS_NAME_PREFIX = "Invoker_"
        private val INVOKER_INVOKE_METHOD_NAME = MethodName("invoke")

        // Matches each single character that is not a letter, digit or underscore.
        private val NON_WORD_CHARACTERS = Regex("\\W")
    }
}
