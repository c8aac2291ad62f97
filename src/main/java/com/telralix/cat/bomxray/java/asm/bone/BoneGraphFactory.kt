/*
 * Turns one method's instructions into a BoneMethodBody by running a fixed series of tasks on a
 * TaskManager. The instruction transform fills a BonesBuilderContext, the graph ends up in the
 * shared TaskAttributes, loops are identified, counts are recorded, and the graph is checked when
 * verify is set. All per-method helpers are made fresh on each create call, so no state crosses
 * from one method to the next.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.type.JavaTypes
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import mu.KotlinLogging
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component
import java.util.concurrent.Executors
import javax.inject.Provider
import com.telralix.cat.bomxray.java.asm.skeleton.InvokeDynamicHandler as MethodInvokeHandler

/**
 * Bone graph factory: turns the instructions of a method into its body.
 */
@Component
class BoneGraphFactory(
    private val typeFactory: JavaTypeFactory,
    private val methodContextFactory: MethodContextFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private val memberHandleFactory: MemberHandleFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val expressionFactory: BoneExpressionFactory,
    private val typesProvider: Provider<JavaTypes>,
    private val methodInvokeHandlerProvider: Provider<MethodInvokeHandler>,
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Enable verification of resulting bone graph.
     */
    var verify = false

    /**
     * Create method body.
     *
     * @param klass
     *  Class
     *
     * @param method
     *  Method node
     *
     * @param instructions
     *  Instructions of the method
     *
     * @return Method body holding the bone graph
     */
    fun create(klass: SkeletonClass, method: MethodNode, instructions: Instructions): MethodBody {
        // Keyed by the owner's internal name and the method node. Its static flag decides below
        // whether slot 0 is this or p0.
        val methodContext = methodContextFactory.create(klass.name.internalName, method)
        // Fresh per method, and initialised like the one of the instructions, so that it hands out equal labels.
        val labelManager = BoneLabelManager().apply { init(methodContext) }
        val constantManager = BoneConstantManager(typeFactory)
        val variableManager = BoneVariableManager(methodContext.isStatic)
        // The statement factory shares the label manager, so statements refer to the same label
        // objects.
        val statementFactory = BoneStatementFactory(labelManager, expressionFactory)
        // The provider's get() is called on every create, so whether the MethodInvokeHandler is
        // shared depends on how the provider is bound.
        val invokeDynamicHandler = InvokeDynamicHandler(
            methodInvokeHandlerProvider.get(),
            expressionFactory,
            methodNameFactory,
            methodDescriptorFactory,
            memberHandleFactory,
            typeFactory,
        )

        val builderContext = BonesBuilderContext(instructions)
        // The builder context is the only attribute set before the run. The graph is read from
        // these same attributes afterwards.
        val attributes = TaskAttributes().also {
            it.set(builderContext)
        }

        val manager = TaskManager.Builder().apply {
            // A single thread, so the tasks never touch the shared context at the same time.
            executor(Executors.newSingleThreadExecutor())
            attributes(attributes)
            task(
                InstructionsTransformTask(
                    instructions.diagnosticHelper,
                    typeFactory,
                    typeCompatibilityResolver,
                    variableManager,
                    constantManager,
                    memberHandleFactory,
                    expressionFactory,
                    statementFactory,
                    invokeDynamicHandler,
                )
            )
            task(BoneGraphBuilderTask(typesProvider))
            task(IdentifyLoopsTask())
            // The lambda delays the lookup until the task runs, because the graph is not yet in
            // the attributes when the tasks are registered.
            task(CaptureBasicGraphMetricsTask { _ -> attributes.require<MutableGraph<NodeEntity, EdgeEntity>>() })
            // The rules check the loop tags, so they run last.
            if (verify) {
                task(BoneGraphVerificationTask())
                log.debug { "Verification enabled" }
            }
        }
        // The tasks are registered in the order they depend on. The body below is read only after
        // run() has been called.
        manager.build().run()

        // statements is filled during the run, so it is read only now. The graph is fetched from
        // the attributes by its type.
        return BoneMethodBody(attributes.require<MutableGraph<NodeEntity, EdgeEntity>>(), builderContext.statements)
    }
}
