// Stand-in for the IDE host: message dialogs; headless, it logs the dialog it shows
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger

object Messages {
  @JvmStatic fun showErrorDialog(message: String, title: String) {
    Logger.getInstance(Messages::class.java).warn("Error dialog '$title': $message")
  }
}
