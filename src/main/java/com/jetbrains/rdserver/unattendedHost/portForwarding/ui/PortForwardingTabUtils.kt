/*
 * Helpers for the port forwarding tab that fold several optional reactive properties into one
 * derived property, and that arrange per-column cell values to match the columns chosen by the
 * first registered column provider.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.OptProperty

object PortForwardingTabUtils {

  fun <TSource, TResult : Any> Iterable<IOptPropertyView<out TSource>>.fold(
    lifetime: Lifetime,
    initial: TResult,
    func: (TResult, TSource?) -> TResult): OptProperty<TResult>
  {
    val property = OptProperty<TResult>()
    for (p in this) {
      // Any source change recomputes the whole fold from initial over every source, reading absent
      // values as null; the result stays unset until some source notifies.
      p.advise(lifetime) {
        property.set(fold(initial) { state, stream -> func(state, stream.valueOrNull) })
      }
    }
    return property
  }

  fun <T> filterPortForwardingColumns(
    statusValue: T?,
    targetPortPrefixText: T?,
    targetPortValue: T?,
    arrowText: T?,
    counterpartPortPrefixText: T?,
    counterpartPortValue: T?,
    nameValue: T?): ArrayList<T?> {
      val columns = readColumnsFromExtension()

      // Output follows the set's iteration order and drops columns the set omits, so a set of
      // STATUS then NAME yields [statusValue, nameValue].
      val columnsDefinitions = ArrayList<T?>(columns.size)
      for (column in columns) {
        when (column) {
          PortForwardingBackendControlCenterColumns.STATUS -> columnsDefinitions.add(statusValue)
          PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> columnsDefinitions.add(targetPortPrefixText)
          PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> columnsDefinitions.add(targetPortValue)
          PortForwardingBackendControlCenterColumns.ARROW_TEXT -> columnsDefinitions.add(arrowText)
          PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> columnsDefinitions.add(counterpartPortPrefixText)
          PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> columnsDefinitions.add(counterpartPortValue)
          PortForwardingBackendControlCenterColumns.NAME -> columnsDefinitions.add(nameValue)
        }
      }
      return columnsDefinitions
  }

  fun readColumnsFromExtension(): Set<PortForwardingBackendControlCenterColumns> {
    val provider = PortForwardingBackendControlCenterColumnsProvider.EP_NAME.point.extensionList.firstOrNull()
    // Only the first provider counts; with none, every enum entry is used in declaration order.
    return provider?.columns ?: PortForwardingBackendControlCenterColumns.entries.toSet()
  }
}
