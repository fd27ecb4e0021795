package com.cydelor.alarm2048

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Backup {
  const val SCHEMA = "mom-2048-reminders"
  const val MAX = 1000
  /** Plain JSON export, schema v1, with the reminder definitions and the last 200 history entries. */
  fun export(s: Store): String = JSONObject()
    .put("schema", SCHEMA).put("v", 1).put("exportedAt", System.currentTimeMillis())
    .put("reminders", JSONArray(s.entries.map { Rem.forExport(it.def) }))
    .put("history", JSONArray(s.history.takeLast(200)))
    .toString()

  /** Validate against OUR schema only: wrong schema, other version, or any malformed row is
   * rejected as a whole. Returns the canonical reminder definitions, or null. */
  fun parse(text: String): List<JSONObject>? = try {
    // Oversized input is rejected before any JSON parsing.
    if (text.length > Bridge.MAX_TEXT) null else {
      val o = JSONObject(text)
      // Read before the schema check; a missing array throws and parse returns null.
      val arr = o.getJSONArray("reminders")
      if (o.optString("schema") != SCHEMA || o.optInt("v") != 1 || arr.length() > MAX) null
      else (0 until arr.length()).map { (Rem.normalize(arr.getJSONObject(it)) as? Norm.Ok)?.def ?: return null }
    }
  } catch (e: Exception) { null }

  /** Import never overwrites anything: colliding ids are skipped, imported reminders arrive
   * unconfirmed. Broken ones were rejected at parse(). */
  fun import_(c: Context, text: String): JSONObject {
    val defs = parse(text) ?: return JSONObject().put("ok", false).put("error", "invalid")
    var added = 0
    for (d in defs) {
      // Store is reloaded each pass, so a duplicate id within the same file is also skipped.
      if (Engine.load(c).find(d.getString("id")) != null) continue
      // Imported rows start unconfirmed at rev 1, whatever the file said.
      d.put("confirmed", JSONObject.NULL).put("rev", 1)
      d.optJSONObject("webhook")?.put("token", JSONObject.NULL) // imported webhooks lose their token
      // Only successful saves count; a rejected save is skipped silently.
      if (Engine.save(c, d) is SaveRes.Ok) added++
    }
    return JSONObject().put("ok", true).put("count", added)
  }
}
