// Stand-in for the IDE host: a configured web browser
package com.intellij.ide.browsers

import java.util.UUID

class WebBrowser(val id: UUID, val name: String)
