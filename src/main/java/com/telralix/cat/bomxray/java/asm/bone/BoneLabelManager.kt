/*
 * Maps the ASM labels and instructions of one method to BoneLabel values and answers lookups by
 * Label, LabelNode or instruction. The `init` method must run exactly once, before any lookup: it
 * walks the method's instruction list in order, opens a new BoneLabel at each LabelNode and
 * assigns every instruction to the label opened most recently. The maps are only ever filled,
 * never cleared, so the prototype scope gives each method its own instance.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.collect.ImmutableList
import com.google.common.collect.LinkedListMultimap
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.java.asm.LabelResolver
import com.telralix.cat.bomxray.java.asm.MethodContext
import mu.KotlinLogging
import org.objectweb.asm.Label
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("prototype")
class BoneLabelManager : LabelResolver{

  lateinit var methodContext: MethodContext


  fun init(context: MethodContext){
    // A second call throws IllegalStateException, because a rescan would hit the duplicate-label
    // check in `create`.
    check(!::methodContext.isInitialized){"Already initialized"}

    log.trace {"Init: $context"}

    methodContext=context

    detectInstructionLabels(context.method)
  }

  /**
   * BoneLabels in order:
   */
  private val labels: MutableMap<Label,BoneLabel> = mutableMapOf()
  private val _order: MutableList<BoneLabel> = mutableListOf()
  /**
   * Each read returns a fresh immutable copy, so callers never see labels added later.
   */
  val order: ImmutableList<BoneLabel>
      get() = ImmutableList.copyOf(_order)

  /**
   * Detect label boundaries within a method
   *
   * Ordered (a,b) where
   * * `a` represents the BoneLabel for which the instruction `b` may be ordered within `this` label's range.
   */
  private val instructionLabels: MutableMap<AbstractInsnNode,BoneLabel> = mutableMapOf()

  private val labelInstructions = LinkedListMultimap.create<BoneLabel,AbstractInsnNode>()

  private fun detectInstructionLabels(method: MethodNode){

    // detect ordered instructions label ranges
    var label: BoneLabel = SentinelLabel.ENTRY_LABEL

    // Label indexes start at 1. For instructions [ICONST_0, L0, IRETURN], ICONST_0 falls under
    // FIRST_LABEL, L0 becomes index 1, and IRETURN falls under index 1.
    var i=1

    method.instructions.forEach {
      // keep label as current until label found
      if(it is LabelNode){
        // The LabelNode itself is recorded under the label it opens.
        label = create(i++,it.label)
      }else if (label == SentinelLabel.ENTRY_LABEL){
        // the first label matching any instruction
        label = SpecialLabel.FIRST_LABEL
        // FIRST_LABEL enters the order at most once, because `label` stops being ENTRY_LABEL after
        // this step.
        _order.add(SpecialLabel.FIRST_LABEL)
      }
      instructionLabels[it]=label
      labelInstructions.put(label,it)
    }
  }

  fun create(index: Int, label: Label): BoneLabel{
    // Mapping the same ASM label twice throws IllegalArgumentException.
    require(!labels.containsKey(label)){"Duplicate mapping for label: $label"}
    val name = label.toString()
    val result = BoneLabel.create(index,name)
    log.trace {"Created label: $result from $label"}
    labels[label]=result

    _order.add(result)
    return result
  }

  operator fun get(label: Label): BoneLabel {
    // An unknown label throws NoSuchElementException instead of returning null.
    return labels.getValue(label)
  }

  operator fun get(labelNode: LabelNode): BoneLabel {
    return get(labelNode.label)
  }

  operator fun get(instruction: AbstractInsnNode): BoneLabel {
    return instructionLabels.getValue(instruction)
  }

  fun instructions(label: BoneLabel): List<AbstractInsnNode>{
    // The instructions come back in method order, and an unknown label gives an empty list.
    return labelInstructions[label]
  }

  /**
   * Lets label rendering print an ASM label as its BoneLabel's text.
   */
  override fun apply(label: Label): String {
    return get(label).toString()
  }

  companion object {
    private val log= KotlinLogging.logger {  }
  }
}
