/*
 * Classifies operations by operand shape, each kind carrying a human-readable description string.
 */
package com.telralix.cat.bomxray.java.asm.instruction

enum class OperationKind(
    val description: String,
) {
    NOARG("no-arg"),
    COPY("copy"),
    UNARY("unary"),
    BINARY("binary"),
    TERNARY("ternary"),
    NARY("n-ary"),
    RETURN("return")
}
