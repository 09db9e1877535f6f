// Stand-in for the IDE host: BeDSL margins and validation results
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.ValidationStates

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargin(left, top, right, bottom)
}

class ValidationCheckResult(val errorMessage: String? = null, val states: ValidationStates)
