/*
 * Routes alarm broadcasts inside async: the DirectBoot action goes to DirectBoot. Other actions
 * are handled only once DirectBoot.unlocked holds, and each goes to the matching Engine handler.
 */
package com.cydelor.alarm2048

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Dispatches alarm fires to the engine (and DirectBoot for the direct-boot alarm), async. */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) = async {
    if (i.action == DirectBoot.ACTION) DirectBoot.onFire(c, i)
    else if (DirectBoot.unlocked(c)) {
      // A missing reminder extra falls back to Engine.LEGACY_REM.
      val rem = i.getStringExtra(Engine.EXTRA_REM) ?: Engine.LEGACY_REM
      val occ = i.getStringExtra(Engine.EXTRA_OCC)
      when (i.action) {
        Engine.ACTION_DAILY -> Engine.onDue(c, rem, i.getIntExtra("rev", -1), i.getLongExtra("due", -1L))
        // Repeat and dismiss intents with no occurrence extra are dropped silently.
        Engine.ACTION_REPEAT -> if (occ != null) Engine.onRepeat(c, rem, occ, i.getIntExtra("gen", -1))
        Engine.ACTION_DISMISSED -> if (occ != null) Engine.onDismissed(c, rem, occ, i.getIntExtra("nid", -1))
      }
    }
  }
}
