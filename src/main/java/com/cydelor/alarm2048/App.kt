/*
 * Sets HostImpl as the Extras host at startup; the stream-boost restore and ExtrasHook refresh run
 * only when DirectBoot.unlocked holds.
 */
package com.cydelor.alarm2048

import android.app.Application
import com.cydelor.alarm2048.extra.Extras

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    Extras.host = HostImpl
    // Only once credential-protected storage is available.
    if (DirectBoot.unlocked(this)) {
      restoreStreamBoost(this)
      ExtrasHook.refresh(this)
    }
  }
}
