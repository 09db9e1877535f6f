// Stand-in for the IDE host: reads the host's META-INF/host-plugin.xml and every META-INF/plugin.xml on the class path
// (extensions, services, listeners, registry keys, actions)
package com.intellij.openapi.application

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptors {
  private class Descriptor(val root: Element)

  private val descriptors: List<Descriptor> by lazy {
    listOf("META-INF/host-plugin.xml", "META-INF/plugin.xml").flatMap { PluginDescriptors::class.java.classLoader.getResources(it).toList() }.map { url ->
      url.openStream().use { Descriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
    }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.attributes(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  /** Attribute maps of every `<extensions defaultExtensionNs="NS"><tag .../>` whose "NS.tag" is [epName], in load order. */
  fun extensions(epName: String): List<Map<String, String>> = descriptors.flatMap { d ->
    d.root.children("extensions").flatMap { ext ->
      val ns = ext.getAttribute("defaultExtensionNs")
      ext.children().filter { "$ns.${it.tagName}" == epName }.map { it.attributes() }
    }
  }

  val registryDefaults: Map<String, String> by lazy {
    extensions("com.intellij.registryKey").associate { it.getValue("key") to (it["defaultValue"] ?: "") }
  }

  val serviceImplementations: Map<String, String> by lazy {
    extensions("com.intellij.applicationService").associate { (it["serviceInterface"] ?: it.getValue("serviceImplementation")) to it.getValue("serviceImplementation") }
  }

  /** (topic listener class name, listener class name) of every `<applicationListeners><listener/>`. */
  val applicationListeners: List<Pair<String, String>> by lazy {
    descriptors.flatMap { d -> d.root.children("applicationListeners").flatMap { it.children("listener") } }
      .map { it.getAttribute("topic") to it.getAttribute("class") }
  }

  /** (id, class name or null, is group) of every `<actions>` entry. */
  val actions: List<Triple<String, String?, Boolean>> by lazy {
    descriptors.flatMap { d -> d.root.children("actions").flatMap { it.children() } }
      .map { Triple(it.getAttribute("id"), it.getAttribute("class").ifEmpty { null }, it.tagName == "group") }
  }

  fun instantiate(className: String): Any {
    val cls = Class.forName(className, true, PluginDescriptors::class.java.classLoader)
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }?.let { return it.get(null) }
    val constructor = cls.getDeclaredConstructor()
    constructor.isAccessible = true
    return try { constructor.newInstance() } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
  }
}
