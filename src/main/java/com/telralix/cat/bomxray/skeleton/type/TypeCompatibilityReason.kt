package com.telralix.cat.bomxray.skeleton.type

/**
 * Why two types were found compatible, or [INCOMPATIBLE].
 */
enum class TypeCompatibilityReason {
    /** The types are equal. */
    EQUAL,

    /** Int-like types (boolean, byte, char, short, int) widened to one that holds both. */
    INT_WIDENING,

    /** Null joined with a reference type. */
    NULL_REFERENCE,

    /** Two different reference types joined in their common supertype. */
    COMMON_SUPERTYPE,

    /** One side has no value (void), the other type is kept. */
    VOID,

    /** The types do not mix. */
    INCOMPATIBLE,
}
