/*
 * Turns ASM AnnotationNode trees into SkeletonAnnotation objects. The name comes from the
 * annotation descriptor, and the flat name/value list becomes a map of converted values.
 * Primitives and strings become literal wrappers, nested annotations recurse through create, class
 * constants go through JavaTypeFactory, and enum constants go through EnumValueFactory. Lists are
 * converted element by element with the same rules.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.BooleanLiteral
import com.telralix.cat.bomxray.java.type.ByteLiteral
import com.telralix.cat.bomxray.java.type.CharLiteral
import com.telralix.cat.bomxray.java.type.DoubleLiteral
import com.telralix.cat.bomxray.java.type.FloatLiteral
import com.telralix.cat.bomxray.java.type.IntLiteral
import com.telralix.cat.bomxray.java.type.LongLiteral
import com.telralix.cat.bomxray.java.type.ShortLiteral
import com.telralix.cat.bomxray.java.type.StringLiteral
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.LocalVariableAnnotationNode
import org.objectweb.asm.tree.TypeAnnotationNode
import org.springframework.stereotype.Component

@Component
class AnnotationFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val typeFactory: JavaTypeFactory,
    private val enumValueFactory: EnumValueFactory
): AnnotationFactory {

    override fun create(source: AnnotationNode): SkeletonAnnotation {
        return SkeletonAnnotation().also {
            it.name = classNameFactory.create(source.desc)
            // ASM leaves values null when the annotation has no elements; in that case the values
            // field is not set.
            if (source.values != null) {
                it.values = extractAnnotationValues(source.values)
            }
            when (source) {
                is LocalVariableAnnotationNode -> {
                }
                is TypeAnnotationNode -> {
                }
            }
        }
    }

    private fun extractAnnotationValues(values: List<Any>): Map<String, Any?> {
        // ASM stores elements as one list that alternates name and value. For example, ["count",
        // 3, "label", "x"] becomes {count=IntLiteral(3), label=StringLiteral("x")}. A null value
        // fails the !! check, and a repeated name keeps its last value.
        return values.chunked(2) {
            val name = it[0] as String
            val value = it[1]!!
            name to value
        }.associate {
            it.first to convertAnnotationValue(it.second)
        }
    }

    private fun convertAnnotationValue(value: Any?): Any? {
        // The enum test must come first because ASM encodes an enum constant as a two-element
        // String array of descriptor and constant name. Such an array would otherwise match none
        // of the branches below.
        return if (isEnumValueSource(value)) {
            enumValueFactory.create(value as Array<String>)
        } else {
            when (value) {
                is Byte -> {
                    ByteLiteral(value)
                }
                is Boolean -> {
                    BooleanLiteral(value)
                }
                is Char -> {
                    CharLiteral(value)
                }
                is Short -> {
                    ShortLiteral(value)
                }
                is Int -> {
                    IntLiteral(value)
                }
                is Long -> {
                    LongLiteral(value)
                }
                is Float -> {
                    FloatLiteral(value)
                }
                is Double -> {
                    DoubleLiteral(value)
                }
                is String -> {
                    StringLiteral(value)
                }
                is AnnotationNode -> {
                    create(value)
                }
                is Type -> {
                    typeFactory.create(value)
                }
                is List<*> -> {
                    // Null elements are dropped, and each remaining element is converted
                    // recursively, so a list of enums becomes a list of enum values.
                    value.filterNotNull().map { convertAnnotationValue(it) }
                }
                else -> {
                    throw IllegalStateException("Unsupported annotation value: $value")
                }
            }
        }
    }

    private fun isEnumValueSource(value: Any?): Boolean {
        // The array's runtime component type must be exactly String and its length exactly 2;
        // other arrays fall through to the type checks.
        return value is Array<*> && (value.javaClass.componentType == String::class.java) && value.size == 2
    }
}
