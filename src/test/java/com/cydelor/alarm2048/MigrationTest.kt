package com.cydelor.alarm2048

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /** The one-alarm store of 0.3.0 (older `del` session format) becomes one reminder, and is kept as a backup;
     *  a locale with other digits (Arabic) still gives the time in ASCII digits. */
    @Test fun legacyStateBecomesReminderAndBackup() {
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        val old = """{"sched":{"id":"daily","h":6,"m":30,"rev":3,"due":4102444800000,"armed":true,
            "cfg":{"sound":"adhd_train_horn","int":2,"fu":true,"vib":false,"tan":true,"fs":true,"task":"Take pills"},
            "cfgRev":2,"conf":{"rev":2,"at":1700000000000,"sum":"Time: 06:30"}},
            "del":{"posted":[],"n":0,"last":0,"next":0,"gen":4},"free":{"snap":null,"score":12,"moves":3}}"""
        Kit.app.getSharedPreferences("alarm2048", 0).edit().putString("state", old).commit()
        Kit.launch()
        val rows = Kit.page("list").getJSONArray("data")
        assertEquals(1, rows.length())
        val r = rows.getJSONObject(0)
        assertEquals(listOf("daily", "06:30", "Take pills", "train-horn", true),
            listOf(r.getString("id"), r.getString("time"), r.getString("title"),
                r.getJSONObject("sound").getJSONArray("stage").getString(0), r.has("confirmed") && !r.isNull("confirmed")))
        assertEquals(old, Kit.app.getSharedPreferences("alarm2048v4", 0).getString("state_0_3_0_backup", null))
    }
}
