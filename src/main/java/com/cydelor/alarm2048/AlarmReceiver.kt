package com.cydelor.alarm2048

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Dispatches alarm fires to the engine (and DirectBoot for the direct-boot alarm), async. */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) = async {
    // Other actions run only once credential-protected storage is unlocked; until then they are
    // dropped.
    if (i.action == "com.cydelor.alarm2048.DIRECT") DirectBoot.onFire(c, i)
    else if (DirectBoot.unlocked(c)) {
      // A missing "rem" extra falls back to "daily"; REPEAT and DISMISSED without "occ" are
      // ignored.
      val rem = i.getStringExtra("rem") ?: "daily"
      val occ = i.getStringExtra("occ")
      when (i.action) {
        "com.cydelor.alarm2048.DAILY" -> Engine.onDue(c, rem, i.getIntExtra("rev", -1), i.getLongExtra("due", -1L))
        "com.cydelor.alarm2048.REPEAT" -> if (occ != null) Engine.onRepeat(c, rem, occ, i.getIntExtra("gen", -1))
        "com.cydelor.alarm2048.DISMISSED" -> if (occ != null) Engine.onDismissed(c, rem, occ, i.getIntExtra("nid", -1))
      }
    }
  }
}
