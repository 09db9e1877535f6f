// Stand-in for the IDE host: the dark look-and-feel (only its class loader is used)
package com.intellij.ide.ui.laf.darcula

class DarculaLaf
