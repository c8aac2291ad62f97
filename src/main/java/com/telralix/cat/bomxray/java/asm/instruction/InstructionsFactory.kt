/*
 * Builds the instruction graph for one method by running a pipeline of tasks on a single-thread
 * executor. Each call creates a fresh builder context and attribute bag, so calls share no build
 * state, and the tasks read and write through those attributes. After the run, the graph is read
 * back from the attributes and wrapped in Instructions. The verify flag is read inside each call,
 * so it must be set before create for the verification task to be registered.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import mu.KotlinLogging
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component
import java.util.concurrent.Executors

/**
 * Instructions factory.
 */
@Component
class InstructionsFactory(
    private val typeFactory: JavaTypeFactory,
    private val methodContextFactory: MethodContextFactory
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Enable verification of resulting instructions model.
     */
    var verify = false

    /**
     * Create method instruction.
     *
     * @param className
     *  Method declaring-class name
     *
     * @param method
     *  Method node
     *
     * @return Instruction method
     */
    fun create(className: String, method: MethodNode): Instructions {
        // A new context for each call, placed in the shared attributes where the tasks can reach
        // it.
        val builderContext = InstructionsBuilderContext()
        val attributes = TaskAttributes().also {
            it.set(builderContext)
        }

        val manager = TaskManager.Builder().apply {
            executor(Executors.newSingleThreadExecutor())
            attributes(attributes)
            task(
                InstructionAnalyzerTask(
                    typeFactory = typeFactory,
                    methodContextFactory = methodContextFactory,
                    className = className,
                    method = method
                )
            )
            task(InstructionGraphBuilderTask())
            task(TagDisconnectedTask())
            task(PruneSpuriousMergesTask())
            task(ConnectLocalVariableMetadataTask())
            task(DefUseAnalysisTask())
            // The graph is looked up inside the lambda rather than here, because at this point the
            // attributes hold only the builder context.
            task(CaptureBasicGraphMetricsTask { _ -> attributes.require<MutableGraph<NodeEntity, EdgeEntity>>() })
            if (verify) {
                task(
                    InstructionGraphVerificationTask(
                        className = className,
                        methodNode = method
                    )
                )
                log.debug { "Verification enabled" }
            }
        }
        manager.build().run()

        // Read back only after run, from the same attributes the tasks wrote to.
        val graph = attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()
        return Instructions(graph)
    }

    /**
     * Create method instruction.
     *
     * @param klass
     *  Class
     *
     * @param method
     *  Method node
     *
     * @return Instruction method
     */
    fun create(klass: ClassNode, method: MethodNode): Instructions {
        // ASM's ClassNode.name is already the internal, slash-separated class name, so it is
        // passed through as is.
        return create(klass.name, method)
    }

    /**
     * Create method instruction.
     *
     * @param klass
     *  Class
     *
     * @param method
     *  Method node
     *
     * @return Instruction method
     */
    fun create(klass: SkeletonClass, method: MethodNode): Instructions {
        // Passes the skeleton class's internal name, the same form the ClassNode overload passes.
        return create(klass.name.internalName, method)
    }
}
