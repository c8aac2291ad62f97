/*
 * Builds the model expression for an invokedynamic site. The operation's instruction goes to the
 * skeleton-level handler, and its resolved invocation becomes an invoke expression over the
 * operation's resolved operands. The bootstrap method, its static arguments and the call-site name
 * and descriptor are converted to model form only for trace logging and play no part in the
 * result. Each call to handle reads the operation's values once and uses them for both the log and
 * the arguments.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.skeleton.MethodHandle
import mu.KotlinLogging
import org.objectweb.asm.Handle
import org.objectweb.asm.Type
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import com.telralix.cat.bomxray.java.asm.skeleton.InvokeDynamicHandler as MethodInvokeHandler

/**
 * Turns an `invokedynamic` operation into the static call on a synthetic owner that [delegate] resolves it to.
 *
 * Like its delegate, one instance serves one method and is not thread-safe.
 */
class InvokeDynamicHandler(
    private val delegate: MethodInvokeHandler,
    private val expressionFactory: BoneExpressionFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val memberHandleFactory: MemberHandleFactory,
    private val typeFactory: JavaTypeFactory,
) {

    /**
     * The call of the operation, with its resolved operands as arguments.
     *
     * The graph maps each argument onto a parameter of the call's signature, so operands beyond those parameters are
     * left out: a lambda's captured values, as its invoker takes none.
     */
    fun handle(operation: NaryOperationFrameValue): BoneValue {
        // Only invokedynamic operations may come here; any other instruction makes this cast
        // throw.
        val instruction = operation.instruction as InvokeDynamicInsnNode
        val values = operation.values.map { it.get() }
        // The request, with its bootstrap handle and arguments converted, is only built for the log.
        log.trace {
            // Everything in this lambda runs only when trace logging is enabled, so the factories
            // are not called otherwise.
            val request = InvokeDynamicRequest(
                operation,
                methodNameFactory.create(instruction.name),
                methodDescriptorFactory.create(instruction.desc),
                memberHandleFactory.create(instruction.bsm) as MethodHandle,
                instruction.bsmArgs.map { argumentOf(it) },
                values,
            )
            "Invoke dynamic at ${request.label}: $request"
        }

        val invoke = delegate.methodInvokeOf(instruction)
        // take keeps the leading operands: three operands against a one-parameter descriptor pass
        // only the first, and fewer operands than parameters pass all of them.
        val arguments = values.take(invoke.signature.descriptor.parameters.size)
        return expressionFactory.invoke(invoke, arguments)
    }

    /**
     * ASM types and handles become model types and handles; constants stay as they are.
     */
    private fun argumentOf(source: Any): Any =
        when (source) {
            is Type -> typeFactory.create(source)
            is Handle -> memberHandleFactory.create(source)
            else -> source
        }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
