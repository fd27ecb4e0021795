package com.cydelor.alarm2048

/**
 * Arbiter decides WHICH occurrence owns the single alarm signal the service emits at once.
 */
object Arbiter {
  /**
   * The id of the current leader occurrence. Pure: delegates to Core.
   */
  fun owner(entries: List<Entry>, now: Long): String? =
    Core.leader(entries.map { it.st.occ }, now)?.id

  /**
   * An occurrence may start its signal only if it IS the owner AND its snooze window has passed.
   */
  fun mayRing(ownerOcc: String?, occ: String, snoozeUntil: Long, now: Long): Boolean =
    ownerOcc == occ && now >= snoozeUntil
}
