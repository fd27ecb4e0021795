/*
 * Checks app start. Extras is wired to HostImpl, the launcher alias opens the activity whose
 * WebView loads the bundled index page, and a save followed by a list, both sent through the page
 * listener, returns the saved reminder.
 */
package com.cydelor.alarm2048

import com.cydelor.alarm2048.extra.Extras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun launcherOpensThePageAndItsListenerReachesBridge() {
        assertSame(HostImpl, Extras.host)
        val a = Kit.launch().get()
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html",
            shadowOf(ShadowWebViewCompat.view).lastLoadedUrl)
        Kit.confirmed(Kit.rem("r1"))
        val r = Kit.page("list")
        assertTrue(r.getBoolean("ok"))
        assertEquals("r1", r.getJSONArray("data").getJSONObject(0).getString("id"))
        assertTrue(a is Host)
    }
}
