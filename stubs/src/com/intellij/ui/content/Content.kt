// Stand-in for the IDE host: a tab of a tool window
package com.intellij.ui.content

class Content(val displayName: String)
