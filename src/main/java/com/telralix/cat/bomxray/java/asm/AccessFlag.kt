package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Opcodes

/**
 * Several ASM codes share one bit, e.g. SUPER and SYNCHRONIZED, so a flag's meaning depends on
 * whether it belongs to a class, field or method.
 */
enum class AccessFlag(val code: Int) {
  PUBLIC(Opcodes.ACC_PUBLIC),
  PRIVATE(Opcodes.ACC_PRIVATE),
  PROTECTED(Opcodes.ACC_PROTECTED),
  STATIC(Opcodes.ACC_STATIC),
  FINAL(Opcodes.ACC_FINAL),
  SUPER(Opcodes.ACC_SUPER),
  SYNCHRONIZED(Opcodes.ACC_SYNCHRONIZED),
  OPEN(Opcodes.ACC_OPEN),
  TRANSITIVE(Opcodes.ACC_TRANSITIVE),
  VOLATILE(Opcodes.ACC_VOLATILE),
  BRIDGE(Opcodes.ACC_BRIDGE),
  STATIC_PHASE(Opcodes.ACC_STATIC_PHASE),
  VARARGS(Opcodes.ACC_VARARGS),
  TRANSIENT(Opcodes.ACC_TRANSIENT),
  NATIVE(Opcodes.ACC_NATIVE),
  INTERFACE(Opcodes.ACC_INTERFACE),
  ABSTRACT(Opcodes.ACC_ABSTRACT),
  STRICT(Opcodes.ACC_STRICT),
  SYNTHETIC(Opcodes.ACC_SYNTHETIC),
  ANNOTATION(Opcodes.ACC_ANNOTATION),
  ENUM(Opcodes.ACC_ENUM),
  MANDATED(Opcodes.ACC_MANDATED),
  MODULE(Opcodes.ACC_MODULE),
  DEPRECATED(Opcodes.ACC_DEPRECATED),
  RECORD(Opcodes.ACC_RECORD),
  ;

  /**
   * Lowercased enum name, e.g. STATIC_PHASE gives "static_phase".
   */
  fun meaning(): String = name.lowercase()

  /**
   * The infix and binds tighter than !=, so this tests (flags and code) != 0.
   */
  fun `is`(flags: Int): Boolean = flags and code != 0

  companion object {
    /**
     * All known access flags which are applicable to classes.
     */
    val CLASSES: Array<AccessFlag> = arrayOf(
      // PUBLIC, PRIVATE, PROTECTED is common across all 3 branches
      PUBLIC, PRIVATE, PROTECTED,
      FINAL,
      SUPER,
      INTERFACE, ABSTRACT,
      SYNTHETIC, ANNOTATION, ENUM,
      MODULE, RECORD,
      // DEPRECATED is common across all 3 branches
      DEPRECATED,
    )

    /**
     * All known access flags which are applicable to fields.
     */
    val FIELDS: Array<AccessFlag> = arrayOf(
      // PUBLIC, PRIVATE, PROTECTED is common across all 3 branches
      PUBLIC, PRIVATE, PROTECTED,
      STATIC,
      FINAL,
      VOLATILE,
      TRANSIENT,
      MANDATED, SYNTHETIC,
      // DEPRECATED is common across all 3 branches
      DEPRECATED,
    )

    /**
     * All known access flags which are applicable to methods.
     */
    val METHODS: Array<AccessFlag> = arrayOf(
      // PUBLIC, PRIVATE, PROTECTED is common across all 3 branches
      PUBLIC, PRIVATE, PROTECTED,
      STATIC,
      FINAL,
      SYNCHRONIZED,
      BRIDGE,
      VARARGS,
      NATIVE,
      ABSTRACT,
      STRICT,
      SYNTHETIC, MANDATED,
      // DEPRECATED is common across all 3 branches
      DEPRECATED,
    )

    /**
     * Only flags in the given list are tested, so unknown bits are dropped and zero gives an empty
     * set.
     */
    private fun expand(flags: Array<AccessFlag>, value: Int): Set<AccessFlag> =
      flags.filterTo(mutableSetOf()) { flag -> flag.`is`(value) }

    /**
     * Codes are summed, not OR-ed, so each flag must be passed once. For distinct bits the sum
     * equals the OR, e.g. PUBLIC 1 plus STATIC 8 gives 9.
     */
    fun combine(vararg flags: AccessFlag): Int =
      flags.fold(0) { acc, flag -> acc + flag.code }

    fun forClass(value: Int): Set<AccessFlag> =
      expand(CLASSES, value)

    fun forField(value: Int): Set<AccessFlag> =
      expand(FIELDS, value)

    fun forMethod(value: Int): Set<AccessFlag> =
      expand(METHODS, value)
  }
}
