package com.cydelor.alarm2048

/** What [Bridge] needs from the screen hosting the page. */
interface Host {
    /** A redraw hint for the page. */
    fun emit(evt: String)
    /** Asks the system for a capability: its permission, else its settings screen. */
    fun request(cap: String)
    fun checkUpdate()
    fun applyUpdate()
    /** Saves [text] through the document picker; [done] gets whether it was written. */
    fun exportFile(text: String, done: (Boolean) -> Unit)
    /** Reads a picked document; [done] gets its text, or null when cancelled or unreadable. */
    fun importFile(done: (String?) -> Unit)
}
