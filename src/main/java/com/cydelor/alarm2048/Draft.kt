/*
 * Holds an alarm time as hour and minute along with its Config.
 */
package com.cydelor.alarm2048

data class Draft(val hour: Int, val minute: Int, val cfg: Config)
