// Stand-in for the IDE host: split-backend message bundle, rich-text builders and user settings
package com.jetbrains.rdserver

import com.intellij.DynamicBundle
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichTextModel

object SplitBackendBundle {
  private val bundle = DynamicBundle(SplitBackendBundle::class.java, "messages.SplitBackendBundle")
  fun message(key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}

object BackendUserSettings {
  val hostUserName: String get() = System.getProperty("user.name")
}

class RichTextBuilder {
  internal val parts = ArrayList<Pair<String, SimpleTextAttributes?>>()
  fun append(text: String, attributes: SimpleTextAttributes) { parts += text to attributes }
}

fun richText(builder: RichTextBuilder.() -> Unit) = RichTextModel(RichTextBuilder().apply(builder).parts)

fun toRichText(text: String) = RichTextModel(listOf(text to null))

fun String.toRichText(attributes: SimpleTextAttributes) = RichTextModel(listOf(this to attributes))
