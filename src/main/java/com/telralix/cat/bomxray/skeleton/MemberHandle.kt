/*
 * Models constant-pool handles split by target: a field handle carries a field name and
 * descriptor, a method handle a method name and descriptor, and both share an owner and
 * qualifiers.
 */
package com.telralix.cat.bomxray.skeleton

/**
 * A handle to a field or method, as held by a constant-pool MethodHandle. The qualifiers name the handle kind
 * ("getfield", "invokestatic", ...) and "interface" when the owner is an interface.
 */
sealed class MemberHandle<N, D> {
    /**
     * Holds the handle kind and, for an interface owner, "interface"; both subclasses include it
     * in their data-class equality.
     */
    abstract val qualifiers: Qualifiers
    abstract val owner: ClassName
    abstract val name: N
    abstract val descriptor: D
}

data class FieldHandle(
    override val qualifiers: Qualifiers,
    override val owner: ClassName,
    override val name: FieldName,
    override val descriptor: FieldDescriptor
) : MemberHandle<FieldName, FieldDescriptor>()

data class MethodHandle(
    override val qualifiers: Qualifiers,
    override val owner: ClassName,
    override val name: MethodName,
    override val descriptor: MethodDescriptor
) : MemberHandle<MethodName, MethodDescriptor>()
