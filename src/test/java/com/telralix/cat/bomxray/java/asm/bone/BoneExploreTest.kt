package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.fixtures.BoneBody
import com.telralix.cat.bomxray.fixtures.BoneLoops
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

class BoneExploreTest {
    @Test
    fun dump() {
        AnnotationConfigApplicationContext("com.telralix.cat.bomxray").use { context ->
            context.getBean(BoneGraphFactory::class.java).verify = true
            for (c in listOf(BoneBody::class.java, BoneLoops::class.java)) {
                val node = ClassNodeFactory().create(c)
                val klass = context.getBean(ClassFactory::class.java).create(node)
                for (m in node.methods) {
                    println("=== ${m.name}${m.desc}")
                    try {
                    val body = context.getBean(BoneMethodBodyFactory::class.java).create(klass, m) as BoneMethodBody
                    body.statements.forEach { println("  ${it.block} ${it.javaClass.simpleName} $it ${it.tags}") }
                    body.graph.edges().forEach { val p = body.graph.incidentNodes(it); println("    E ${it.javaClass.simpleName} ${it.tags} ${p.source().javaClass.simpleName}:${p.source()} -> ${p.target().javaClass.simpleName}:${p.target()}") }
                    } catch (e: Exception) { e.printStackTrace(System.out) }
                }
            }
        }
    }
}
