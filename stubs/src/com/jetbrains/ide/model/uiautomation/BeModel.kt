// Stand-in for the IDE host: the BeDSL control model sent to the client (kept in memory; no renderer)
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.platform.ProjectId
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

enum class BeProgressColor { Green, Yellow, Red }
enum class BeSizingType { Fill, Fit }
enum class BeAlignment { Stretch, Right }
enum class BeScrollbarPolicy { VERTICAL, NONE }
enum class BeFontSize { SMALLER, NORMAL, BIGGER }
enum class BeCommonBehavior { DIALOG_CANCEL_BUTTON, DIALOG_ACCEPT_BUTTON }
enum class ControlVisibility { Visible, Hidden }
enum class HeaderStyle { BOLD }
enum class ValidationStates { validationPassed, validationError }

class IconModel(val icon: javax.swing.Icon) {
  override fun toString() = icon.toString()
}
class RichTextModel(val parts: List<Pair<String, SimpleTextAttributes?>>) {
  val text: String get() = parts.joinToString("") { it.first }
}
data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)
class BeValidationResult(val state: ValidationStates, val message: String?)
class BeUnitSize(val sizingType: BeSizingType)

open class BeControl {
  val controlId = Property("")
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val tooltip = Property<String?>(null)
  var margin = BeMargin(0, 0, 0, 0)
  open val children: List<BeControl> get() = emptyList()

  fun find(id: String): BeControl? = if (controlId.value == id) this else children.firstNotNullOfOrNull { it.find(id) }
}

class BeGrid(val vertical: Boolean) : BeControl() {
  val items = Property<List<BeControl>>(emptyList())
  override val children get() = items.value
}

class BeLabel(text: String, icon: IconModel?, val wrap: Boolean, val headerStyle: HeaderStyle? = null) : BeControl() {
  val text = Property(text)
  val icon = Property(icon)
}

class BeRichText(text: RichTextModel, val selectable: Boolean) : BeControl() {
  val text = Property(text)
  val fontSize = Property(BeFontSize.NORMAL)
}

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult = Property(BeValidationResult(ValidationStates.validationPassed, null))
}

class BeButton(val text: String, val icon: IconModel?, val behavior: BeCommonBehavior?, val action: () -> Unit) : BeControl()

class BeLinkSettings { val fontSize = Property(BeFontSize.NORMAL) }
class BeLink(val text: String, val target: String?, val external: Boolean, val action: (() -> Unit)?) : BeControl() {
  val settings = BeLinkSettings()
}

class BeIcon : BeControl() { val icon = Property<IconModel?>(null) }
class BeSpacer : BeControl()
class BeEmptyText(val text: RichTextModel)
class BeTab(val title: String, val content: BeControl)
class BeTabbedControl(val emptyText: BeEmptyText, val tabs: List<BeTab>) : BeControl() {
  override val children get() = tabs.map { it.content }
}
class BeScrollablePanel(val scrollbarPolicy: BeScrollbarPolicy, val content: BeControl) : BeControl() {
  override val children get() = listOf(content)
}

class DefiniteProgress(val title: String?, val details: String?) { val fraction = Property(0.0) }
class BeProgress : BeControl() {
  val execute = Property<DefiniteProgress?>(null)
  val color = Property(BeProgressColor.Green)
}

class BeTextBoxSettings { val readonly = Property(false) }
class BeTextControl(val settings: BeTextBoxSettings) { val text = Property("") }
class BeTextControlWithLanguage(val projectId: ProjectId, val textControl: BeTextControl, val language: RdLanguage, val caretModel: Any?, val lineNumbers: Boolean) : BeControl()

class BeBackendIdeAction(val actionModel: Any?) : BeControl()

/** A single-selection table over [items] whose rows are rebuilt from the items, with a toolbar. */
class BeTableWithToolbar<T>(val itemVal: IProperty<T?>, val items: ViewableList<T>, val configuration: TreeConfiguration) : BeControl() {
  val rows = ArrayList<List<BeControl>>()
  val toolbar = ArrayList<BeControl>()
  override val children get() = rows.flatten() + toolbar
}
