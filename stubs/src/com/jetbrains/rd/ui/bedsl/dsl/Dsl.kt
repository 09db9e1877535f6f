// Stand-in for the IDE host: BeDSL builders producing the in-memory control tree
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.flowInto
import javax.swing.Icon

class VerticalGridBuilder {
  internal val items = ArrayList<BeControl>()
  fun row(content: () -> BeControl) { items += content() }
  fun row(size: BeSizingType, content: () -> BeControl) = row(content)
}

class HorizontalGridBuilder {
  internal val items = ArrayList<BeControl>()
  fun column(content: () -> BeControl) { items += content() }
  fun column(size: BeSizingType, content: () -> BeControl) = column(content)
}

class TabbedControlBuilder {
  internal val tabs = ArrayList<BeTab>()
  fun tab(title: String, content: () -> BeControl) { tabs += BeTab(title, content()) }
}

class TableToolbarBuilder<T>(private val table: BeTableWithToolbar<T>) {
  fun addItem(item: BeControl) { table.toolbar += item }
  fun buttonWithAction(action: BeTableAction, actionCallback: (Int) -> Unit) {
    table.toolbar += BeButton(action.name, null, null) {
      table.items.indexOf(table.itemVal.value).takeIf { it >= 0 }?.let(actionCallback)
    }.apply { controlId.set(action.name) }
  }
}

enum class BeTableAction { ADD, REMOVE }

fun verticalGrid(builder: VerticalGridBuilder.() -> Unit) = BeGrid(true).apply { items.set(VerticalGridBuilder().apply(builder).items) }

fun horizontalGrid(builder: HorizontalGridBuilder.() -> Unit) = BeGrid(false).apply { items.set(HorizontalGridBuilder().apply(builder).items) }

fun BeGrid.setElement(control: BeControl) = items.set(listOf(control))

fun label(text: String, icon: IconModel? = null, wrap: Boolean = false) = BeLabel(text, icon, wrap)

fun label(property: IPropertyView<String>, lifetime: Lifetime) = BeLabel(property.value, null, false).apply { property.flowInto(lifetime, text) }

fun header(text: String, icon: IconModel?, style: HeaderStyle) = BeLabel(text, icon, false, style)

fun richText(selectable: Boolean) = BeRichText(RichTextModel(emptyList()), selectable)

fun richText(text: RichTextModel) = BeRichText(text, false)

fun BeRichText.withCustomTextSize(size: BeFontSize) = apply { fontSize.set(size) }

fun textBox(property: IProperty<String>, lifetime: Lifetime) = BeTextBox(property)

/** Validates the text on each change; a disabled box takes no input, so it is not validated. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, validation: (String) -> ValidationCheckResult) = apply {
  val check = { _: Any? ->
    val r = if (enabled.value) validation(text.value) else ValidationCheckResult(states = ValidationStates.validationPassed)
    validationResult.set(BeValidationResult(r.states, r.errorMessage))
  }
  text.advise(lifetime, check)
  enabled.advise(lifetime, check)
}

fun icon(lifetime: Lifetime, iconProperty: IPropertyView<Icon?>) = BeIcon().apply { iconProperty.advise(lifetime) { icon.set(it?.toModel()) } }

fun spacer() = BeSpacer()

fun scrollablePanel(title: String? = null, scrollbarPolicy: BeScrollbarPolicy = BeScrollbarPolicy.VERTICAL, content: () -> BeControl) =
  BeScrollablePanel(scrollbarPolicy, content())

fun tabbedControl(lifetime: Lifetime, emptyText: BeEmptyText, builder: TabbedControlBuilder.() -> Unit) =
  BeTabbedControl(emptyText, TabbedControlBuilder().apply(builder).tabs)

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

fun <T : BeControl> T.withMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0,
                                 leftMargin: Int = left, topMargin: Int = top, rightMargin: Int = right, bottomMargin: Int = bottom): T =
  withMargin(BeMargin(leftMargin, topMargin, rightMargin, bottomMargin))

fun withMargin(control: BeControl, leftMargin: Int = 0, topMargin: Int = 0, rightMargin: Int = 0, bottomMargin: Int = 0): BeControl =
  control.withMargin(BeMargin(leftMargin, topMargin, rightMargin, bottomMargin))

fun <T> singleSelectionTableWithToolbar(itemVal: IProperty<T?>, items: ViewableList<T>, parent: Lifetime, configuration: TreeConfiguration,
                                        row: (Lifetime, T, Int) -> List<BeControl>): BeTableWithToolbar<T> {
  val table = BeTableWithToolbar(itemVal, items, configuration)
  val rowLifetimes = ArrayList<LifetimeDefinition>()
  items.advise(parent) { event ->
    when (event) {
      is IViewableList.Event.Add -> parent.createNested().let {
        rowLifetimes.add(event.index, it)
        table.rows.add(event.index, row(it, event.newValue, event.index))
      }
      is IViewableList.Event.Remove -> {
        rowLifetimes.removeAt(event.index).terminate()
        table.rows.removeAt(event.index)
      }
    }
  }
  return table
}

fun <T> BeTableWithToolbar<T>.init(builder: TableToolbarBuilder<T>.() -> Unit) = apply { TableToolbarBuilder(this).builder() }
