/*
 * Creates bone statements from values and from ASM field, jump and switch instructions. Field
 * targets come from the expression factory. Jump and switch targets are resolved through the
 * injected BoneLabelManager, so that manager must already be initialized for the same method
 * before any label-taking method is called. A target label the manager never recorded throws
 * NoSuchElementException.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("prototype")
class BoneStatementFactory (
  private val labelManager: BoneLabelManager,
  private val expressionFactory: BoneExpressionFactory
  ){

  fun assign(variable: BoneValue, value: BoneValue) = AssignStatement(variable,value)

  /**
   * Field modification
   */
  fun putField(instruction: FieldInsnNode,objectref: BoneValue,value: BoneValue): AssignStatement{
    // A field store becomes an assignment whose target is the field-read expression built from the
    // same instruction and object reference.
    return assign(expressionFactory.getField(instruction,objectref),value)
  }

  /**
   * Static field modification
   */
  fun putStatic(instruction: FieldInsnNode,value: BoneValue): AssignStatement{
    return assign(expressionFactory.getStatic(instruction),value)
  }

  /**
   * Return with value
   */
  fun returnStatement(value: BoneValue) = ReturnStatement(value)

  /**
   * Return void
   */
  fun returnStatement() = ReturnStatement(null)

  fun gotoStatement(label: BoneLabel) = GotoStatement(label)

  fun gotoStatement(instruction: JumpInsnNode) = gotoStatement(labelManager[instruction.label])

  fun arrayStore(arrayref: BoneValue,index: BoneValue,value: BoneValue) = ArrayStoreStatement(arrayref,index,value)

  fun monitorEnter(objectref: BoneValue) = MonitorStatement(MonitorStatement.Kind.ENTER,objectref)

  fun monitorExit(objectref: BoneValue) = MonitorStatement(MonitorStatement.Kind.EXIT,objectref)

  fun throwStatement(objectref: BoneValue,handler: BoneExceptionHandler?) = ThrowStatement(objectref,handler)

  fun ifStatement(instruction: JumpInsnNode,condition: BoneValue) = IfStatement(condition,labelManager[instruction.label])

  fun switchStatement(labels: Map<Int,BoneLabel>,defaultLabel: BoneLabel,index: BoneValue) =
      SwitchStatement(labels,defaultLabel,index)

  fun tableSwitch(instruction: TableSwitchInsnNode,index: BoneValue): SwitchStatement{
    // A tableswitch needs one label per key from min to max inclusive. With min 3 and max 5 it
    // needs three labels, keyed 3, 4 and 5; any other count throws IllegalArgumentException.
    require(instruction.labels.size == instruction.max - instruction.min + 1)
    // LinkedHashMap keeps the keys in ascending table order.
    val labels = LinkedHashMap<Int,BoneLabel>(instruction.labels.size)

    instruction.labels.forEachIndexed{
      i,it->
      labels[instruction.min + i]= labelManager[it]
    }

    // The default target is resolved through the same label manager as the case targets.
    return switchStatement(labels,labelManager[instruction.dflt],index)
  }

  fun lookupSwitch(instruction: LookupSwitchInsnNode,key: BoneValue): SwitchStatement{
    val size = instruction.keys.size
    // Keys and labels are paired by position, so their lists must be the same length.
    require(size == instruction.labels.size)
    val labels = LinkedHashMap<Int,BoneLabel>(instruction.keys.size)

    for(i in 0 until size){
      val label = labelManager[instruction.labels[i]]
      labels[instruction.keys[i]]=label
    }

    return switchStatement(labels,labelManager[instruction.dflt],key)
  }

  fun invoke(expression: StandardInvokeExpression) = InvokeStatement(expression)
}
