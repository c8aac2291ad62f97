/*
 * Computes the join of two types for a variable shared between values, the way a bytecode verifier
 * merges frame slots, and returns the joined type tagged with a reason. The checks are ordered so
 * equality and void win before widening is tried, and null is accepted only against a reference
 * type.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibility
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import org.springframework.stereotype.Component

/**
 * Joins Java types as the verifier does, without loading classes: void (no value) joins as the other type;
 * int-like types widen to the narrowest one holding both; null joins a reference type as that type; two different
 * reference types join in java/lang/Object. Primitives do not mix with references, nor long, float and double
 * with any other primitive.
 */
@Component
class JavaTypeCompatibilityResolver : TypeCompatibilityResolver {
    override fun resolve(a: Type, b: Type): TypeCompatibility {
        // Both arguments must be JavaType instances, or the cast in the java extension throws
        // ClassCastException.
        val x = a.java
        val y = b.java
        return when {
            x == y -> TypeCompatibility(x, TypeCompatibilityReason.EQUAL)
            x == JavaVoidType -> TypeCompatibility(y, TypeCompatibilityReason.VOID)
            y == JavaVoidType -> TypeCompatibility(x, TypeCompatibilityReason.VOID)
            // Example: byte and short give short, char and short give int, and boolean with byte
            // gives int, because boolean is in the int-like set.
            x in INT_LIKE && y in INT_LIKE -> TypeCompatibility(widen(x, y), TypeCompatibilityReason.INT_WIDENING)
            // Null against a primitive falls through to INCOMPATIBLE; null with null has already
            // matched as EQUAL.
            x == JavaNullType && isReference(y) -> TypeCompatibility(y, TypeCompatibilityReason.NULL_REFERENCE)
            y == JavaNullType && isReference(x) -> TypeCompatibility(x, TypeCompatibilityReason.NULL_REFERENCE)
            // No class hierarchy is loaded, so String joined with an int array gives JavaObject.
            isReference(x) && isReference(y) -> TypeCompatibility(JavaObject, TypeCompatibilityReason.COMMON_SUPERTYPE)
            else -> TypeCompatibility(x, TypeCompatibilityReason.INCOMPATIBLE)
        }
    }

    /**
     * byte fits into short; every other pair of different int-like types only fits into int.
     */
    private fun widen(x: JavaType, y: JavaType): JavaType =
        if (setOf(x, y) == setOf(JavaByteType, JavaShortType)) JavaShortType else JavaIntType

    /**
     * Method types count as references, so a method type joins a class type in JavaObject and
     * accepts null.
     */
    private fun isReference(type: JavaType): Boolean =
        type is JavaClassType || type is JavaArrayType || type is JavaMethodType

    private companion object {
        val INT_LIKE = setOf(JavaBooleanType, JavaByteType, JavaCharType, JavaShortType, JavaIntType)
    }
}
