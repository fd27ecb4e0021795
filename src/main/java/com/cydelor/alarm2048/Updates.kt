package com.cydelor.alarm2048

/** Shared self-update state: the update version and the current update phase ("none" when idle). */
object Updates {
  /**
   * Volatile so that writes made on one thread are seen by readers on other threads.
   */
  @Volatile var version: String? = null
  @Volatile var phase: String = "none"
}
