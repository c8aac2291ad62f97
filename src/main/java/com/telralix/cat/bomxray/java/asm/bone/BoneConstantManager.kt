/*
 * Builds the ConstantValue nodes used in the Bone graph from Java primitives, strings, types and
 * member handles, and keeps one instance for each distinct type and value. Each typed method works
 * out a Java type, then looks up the (type, value) pair in one shared map, and builds a new
 * literal only on a miss. The Int overloads convert their argument first and then delegate, and
 * create picks a method from the runtime class of its argument. Under Spring's prototype scope,
 * each injection gets its own manager and therefore its own cache.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.annotations.VisibleForTesting
import com.telralix.cat.bomxray.bone.value.BooleanLiteral
import com.telralix.cat.bomxray.bone.value.ByteLiteral
import com.telralix.cat.bomxray.bone.value.CharLiteral
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.DoubleLiteral
import com.telralix.cat.bomxray.bone.value.FloatLiteral
import com.telralix.cat.bomxray.bone.value.IntLiteral
import com.telralix.cat.bomxray.bone.value.LongLiteral
import com.telralix.cat.bomxray.bone.value.MemberHandleLiteral
import com.telralix.cat.bomxray.bone.value.ShortLiteral
import com.telralix.cat.bomxray.bone.value.StringLiteral
import com.telralix.cat.bomxray.bone.value.TypeLiteral
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaDoubleType
import com.telralix.cat.bomxray.java.type.JavaFloatType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaLongType
import com.telralix.cat.bomxray.java.type.JavaMethodType
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.descriptor
import com.telralix.cat.bomxray.skeleton.MemberHandle
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.type.Type
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Service responsible for managing [ConstantValue]s created for use in Bone graph.
 *
 * Manages caching of values, so that if equivalent constants are created, only one will be created.
 */
@Component
@Scope("prototype")
class BoneConstantManager(
    private val typeFactory: JavaTypeFactory,
) {
    
    /**
     * Cache keyed by the type together with the boxed value, so repeated requests return the same
     * instance, while Int 1 from int() and Long 1 from long() stay separate entries.
     */
    private val constants = mutableMapOf<Pair<Type, Any>, ConstantValue>()
    
    fun boolean(value: Boolean): ConstantValue {
        val type = JavaBooleanType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, BooleanLiteral(value))
        }
    }

    /**
     * Any nonzero Int counts as true, so 0 gives false while 5 and -1 both give true; the cached
     * key is the resulting Boolean.
     */
    fun boolean(value: Int): ConstantValue {
        return boolean(value != 0)
    }
    
    fun byte(value: Byte): ConstantValue {
        val type = JavaByteType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, ByteLiteral(value))
        }
    }

    /**
     * toByte keeps only the low 8 bits, so 300 becomes 44 and 255 becomes -1, and the truncated
     * value is the one that gets cached.
     */
    fun byte(value: Int): ConstantValue {
        return byte(value.toByte())
    }
    
    fun char(value: Char): ConstantValue {
        val type = JavaCharType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, CharLiteral(value))
        }
    }

    /**
     * toChar takes the low 16 bits as a UTF-16 code unit, so 65 yields 'A'.
     */
    fun char(value: Int): ConstantValue {
        return char(value.toChar())
    }
    
    fun short(value: Short): ConstantValue {
        val type = JavaShortType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, ShortLiteral(value))
        }
    }

    /**
     * toShort keeps the low 16 bits, so 70000 becomes 4464.
     */
    fun short(value: Int): ConstantValue {
        return short(value.toShort())
    }

    fun int(value: Int): ConstantValue {
        val type = JavaIntType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, IntLiteral(value))
        }
    }
    
    /**
     * Keys use boxed Float equality, so 0.0f and -0.0f become separate entries while every NaN
     * shares one.
     */
    fun float(value: Float): ConstantValue {
        val type = JavaFloatType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, FloatLiteral(value))
        }
    }

    /**
     * Large ints can lose precision here, so 16777217 becomes 16777216.0f and lands in that
     * value's cache entry.
     */
    fun float(value: Int): ConstantValue {
        return float(value.toFloat())
    }
    
    fun long(value: Long): ConstantValue {
        val type = JavaLongType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, LongLiteral(value))
        }
    }

    /**
     * Sign-extends, so -1 becomes -1L.
     */
    fun long(value: Int): ConstantValue {
        return long(value.toLong())
    }
    
    fun double(value: Double): ConstantValue {
        val type = JavaDoubleType
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, DoubleLiteral(value))
        }
    }

    fun double(value: Int): ConstantValue {
        return double(value.toDouble())
    }
    
    /**
     * The type comes from the value's runtime class, which is java.lang.String for every string,
     * so only the text tells two entries apart.
     */
    fun string(value: String): ConstantValue {
        val type = typeFactory.create(org.objectweb.asm.Type.getType(value::class.java))
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, StringLiteral(value))
        }
    }
    
    /**
     * The type is derived from the runtime class of the JavaType object itself, not from the type
     * it describes, and is then paired with the value as the key.
     */
    fun type(value: JavaType): ConstantValue {
        val type = typeFactory.create(org.objectweb.asm.Type.getType(value::class.java))
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, TypeLiteral(value))
        }
    }
    
    /**
     * Packs the descriptor's parts into a JavaMethodType and delegates, so method types share the
     * same cache path as other JavaType values.
     */
    fun type(value: MethodDescriptor): ConstantValue {
        return type(JavaMethodType(
            value.descriptor,
            value.parameters,
            value.returns))
    }
    
    /**
     * Uses the same pattern as type(), taking the constant's type from the handle object's runtime
     * class.
     */
    fun handle(value: MemberHandle<*, *>): ConstantValue {
        val type = typeFactory.create(org.objectweb.asm.Type.getType(value::class.java))
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, MemberHandleLiteral(value))
        }
    }
    
    /**
     * Dispatches on the runtime class, so a boxed Int always goes to int() and never to the
     * conversion overloads; any other class throws IllegalArgumentException.
     */
    fun create(value: Any): ConstantValue {
        return when(value) {
            is Boolean -> boolean(value)
            is Byte -> byte(value)
            is Char -> char(value)
            is Short -> short(value)
            is Int -> int(value)
            is Float -> float(value)
            is Long -> long(value)
            is Double -> double(value)
            is String -> string(value)
            is JavaType -> type(value)
            is MemberHandle<*, *> -> handle(value)

            else -> throw IllegalArgumentException("Unable to create constant from value: $value")
        }
    }
    
    /**
     * Counts distinct cached constants, which grows only on a cache miss.
     */
    @VisibleForTesting
    internal val size: Int
        get() = constants.size
    
    companion object {
        private val log = KotlinLogging.logger {  }
    }
}
