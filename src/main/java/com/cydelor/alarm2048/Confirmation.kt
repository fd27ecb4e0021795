/*
 * Records a config revision together with a time and a summary text.
 */
package com.cydelor.alarm2048

data class Confirmation(val cfgRev: Int, val at: Long, val summary: String)
