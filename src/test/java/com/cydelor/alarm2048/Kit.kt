package com.cydelor.alarm2048

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app, the page's messages, reminders, broadcasts. */
object Kit {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var seq = 0

    /** Starts the launcher alias as Android would, so the page's listener is registered. */
    fun launch() = Robolectric.buildActivity(AlarmActivity::class.java,
        Intent(Intent.ACTION_MAIN).setClassName(app, "com.cydelor.alarm2048.MainActivity")).setup()

    /** Sends a page message through the activity's listener; returns the first reply. */
    fun page(type: String, vararg kv: Pair<String, Any?>): JSONObject {
        val m = JSONObject().put("v", 1).put("type", type).put("id", ++seq)
        kv.forEach { m.put(it.first, it.second ?: JSONObject.NULL) }
        val r = ShadowWebViewCompat.send(m.toString())
        idle()
        return JSONObject(r.first())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A reminder with its four stage sounds chosen; [edit] changes the defaults. */
    fun rem(id: String, edit: JSONObject.() -> Unit = {}): JSONObject = Rem.defaults(id).apply {
        getJSONObject("sound").put("stage", JSONArray(listOf("air-horn", "train-horn", "buzzer", "crash")))
        edit()
    }

    /** Saves [r] confirmed through the page and returns the stored row. */
    fun confirmed(r: JSONObject): JSONObject =
        page("save", "reminder" to r.put("confirmed", JSONObject().put("rev", r.getInt("rev")).put("at", 1L)))
            .getJSONObject("data").getJSONObject("reminder")

    /** Waits until [ok] holds, for work that receivers run on their own thread. */
    fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20); idle() }
    }

    /** Edits the stored State (JSON) of reminder [id]. */
    fun state(id: String, f: (JSONObject) -> Unit) {
        val p = app.getSharedPreferences("alarm2048v4", 0)
        val s = JSONObject(p.getString("store", null)!!)
        val a = s.getJSONArray("rem")
        val e = (0 until a.length()).map(a::getJSONObject).first { it.getJSONObject("def").getString("id") == id }
        e.put("st", JSONObject(e.getString("st")).also(f).toString())
        p.edit().putString("store", s.toString()).commit()
    }

    /** Puts [id]'s stored next due [ago] ms back and fires its DAILY alarm as Engine sets it. */
    fun ring(id: String, ago: Long = 60_000L): Occurrence {
        lateinit var sc: JSONObject
        state(id) { sc = it.getJSONObject("sched").put("due", System.currentTimeMillis() - ago) }
        app.sendBroadcast(Intent(Engine.ACTION_DAILY).setClass(app, AlarmReceiver::class.java)
            .putExtra(Engine.EXTRA_REM, id).putExtra("rev", sc.getInt("rev")).putExtra("due", sc.getLong("due")))
        waitFor { Engine.load(app).find(id)!!.st.let { it.active && it.ses.state == AlertState.ALERTING } }
        return Engine.load(app).find(id)!!.st.occ!!
    }
}
