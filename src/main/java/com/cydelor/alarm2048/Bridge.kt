/*
 * Dispatches JSON messages from a web channel to engine, capability, audition, backup and host
 * operations, and answers each one with a JSON string that echoes the message's id. handle pulls
 * the id out first, then route checks size and version, reads occId, boardId and token once, and
 * branches on type. Most branches answer by returning a string, while importFile and exportFile
 * return null and answer later through reply. Alarm-surface answers are built by context, which
 * reloads Engine state, issues fresh tokens and clears the one-shot wantSettings flag.
 */
package com.cydelor.alarm2048

import android.content.Context
import com.cydelor.alarm2048.extra.ExtrasBridge
import org.json.JSONArray
import org.json.JSONObject

object Bridge {
    // — the single entry point. Every channel message is {v:1,type,id,occId?,
    //   boardId?,token?,...}; every reply echoes the message's id, and any
    //   failure while handling it is answered as "bad:<ExceptionName>".
    fun handle(c: Context, raw: String, host: Host, reply: (String) -> Unit) {
        // The id is read on its own so a later failure can still echo it; if raw is not JSON at
        // all, id is null and route's own parse throws, which is answered as bad:JSONException.
        val id = try { JSONObject(raw).opt("id") } catch (_: Exception) { null }
        // A null from route means the branch will answer through reply later, so the elvis return
        // skips the synchronous reply and the caller hears once per message.
        try { reply(route(c, raw, host, reply, id) ?: return) }
        catch (e: Exception) { reply(err(id, "bad:${e.javaClass.simpleName}")) }
    }

    private fun route(c: Context, raw: String, host: Host, reply: (String) -> Unit, id: Any?): String? {
        // oversize/malformed payloads fail closed — only version-1,
        // size-sane messages reach the engine.
        if (raw.length > 1_004_096) return err(id, "too_big")
        val m = JSONObject(raw)
        // optInt gives 0 when v is absent, so messages without a version are refused as "version".
        if (m.optInt("v") != 1) return err(id, "version")
        val type = m.optString("type")
        // isNull is true for both an absent key and a JSON null, and both become Kotlin null here.
        val occ = if (m.isNull("occId")) null else m.optString("occId")
        val board = if (m.isNull("boardId")) null else m.optString("boardId")
        val token = m.optString("token", null)
        // Only gameDone, solved, lost and ack use this flag; it is false whenever occId is
        // missing, whatever the token.
        val alarmOk = occ != null && Engine.tokens.valid(token, occ, board)

        // — namespaced synchronous bridges.
        if (type.startsWith("extras.")) return data(id, ExtrasBridge.call(c, type, m.optJSONObject("args") ?: JSONObject()))

        when (type) {
            "caps" -> return data(id, Caps.all(c))

            "audition" -> {
                // A kind outside these five names is refused before Audition is touched.
                val kind = m.optString("kind").takeIf { it in setOf("sound", "vibrate", "torch", "speak", "screen") }
                    ?: return err(id, "invalid")
                val result = Audition.start(c, kind, m.optJSONObject("value"))
                // never record audition refusals
                if (result !in setOf("busy", "bad", "screen_is_ui", "off"))
                    Engine.recordDiag(c, kind, result.startsWith("ok"), result)
                return data(id, JSONObject().put("result", result))
            }

            "auditionStop" -> { Audition.stop(); return ok(id, null) }

            "request" -> {
                // The answer is the capability's state as read after host.request returns.
                val cap = m.optString("cap").takeIf { Caps.IDS.contains(it) } ?: return err(id, "invalid")
                host.request(cap)
                return data(id, Caps.all(c).getJSONObject(cap))
            }

            "checkUpdate" -> { host.checkUpdate(); return data(id, updateJson()) }
            "applyUpdate" -> { host.applyUpdate(); return data(id, updateJson()) }

            "diagnose" -> return data(id, JSONObject().put("started", Diagnose.run(c, ridOf(m))))

            "setPrefs" -> {
                // Prefs are replaced wholesale, and optBoolean defaults to false, so a message
                // omitting highContrast turns it off.
                Engine.txn(c, { s ->
                    s.copy(prefs = JSONObject()
                        .put("reducedMotion", m.optBoolean("reducedMotion"))
                        .put("highContrast", m.optBoolean("highContrast"))) to Unit
                })
                return data(id, Engine.load(c).prefs)
            }
            "getPrefs" -> return data(id, Engine.load(c).prefs)

            "list" -> return data(id, Engine.list(c))

            "save" -> {
                val r = m.getJSONObject("reminder")
                return when (val res = Engine.save(c, r)) {
                    is SaveRes.Ok -> {
                        val arr = Engine.list(c)
                        // first throws NoSuchElementException if the saved id is not in the fresh
                        // list, which handle answers as bad:NoSuchElementException.
                        val saved = (0 until arr.length()).map { arr.getJSONObject(it) }
                            .first { it.getString("id") == res.def.getString("id") }
                        data(id, JSONObject().put("reminder", saved))
                    }
                    is SaveRes.Bad -> JSONObject().put("id", id).put("ok", false)
                        .put("err", "invalid").put("field", res.field).toString()
                    is SaveRes.Locked -> locked(id, res.remainingMs)
                }
            }
            "remove" -> { ridOf(m)?.let { return fin(id, Engine.remove(c, it)) }; return err(id, "invalid") }
            "setEnabled" -> { ridOf(m)?.let { return fin(id, Engine.setEnabled(c, it, m.getBoolean("on"))) }; return err(id, "invalid") }

            // — `emergency` parks one alarm after a long enough hold;
            //   `stage` reads the ladder position.
            "emergency" -> {
                if (occ == null || Engine.remOf(c, occ) == null) return err(id, "stale")
                val heldMs = m.optLong("heldMs")
                // A missing heldMs reads as 0, so the hold must be at least EMERGENCY_HOLD_MS.
                if (heldMs < Cfg.EMERGENCY_HOLD_MS) return err(id, "hold")
                Engine.emergency(c, occ)
                return ok(id, context(c, null))
            }
            "stage" -> {
                val s = Engine.load(c)
                // Engine.stage is zero-based and the client sees it one-based, so 0 is sent as 1;
                // unlockAt is the latest across all entries, or 0 when there are none.
                return ok(id, JSONObject().put("stage", Engine.stage(s) + 1)
                    .put("unlockAt", s.entries.maxOfOrNull { Core.offUnlockAt(it.st) } ?: 0L)
                    .put("active", s.entries.count { it.st.active }))
            }

            "context" -> return ok(id, context(c, occ))

            // — backup export/import as text.
            "export" -> return data(id, JSONObject().put("text", Backup.export(Engine.load(c))))
            "import" -> return data(id, Backup.import_(c, m.getString("text")))
            // file-based import/export goes through the host's pickers and
            // answers asynchronously through reply.
            "importFile" -> host.importFile { text ->
                reply(if (text == null) err(id, "cancelled") else data(id, Backup.import_(c, text)))
            }.let { return null }          // answered async via reply, not the sync out
            "exportFile" -> return Backup.export(Engine.load(c)).let { payload ->
                host.exportFile(payload) { saved -> reply(data(id, JSONObject().put("saved", saved))) }
                null }
            "history" -> return data(id, JSONArray(Engine.load(c).history.takeLast(200).reversed()))

            "persist" -> {
                // Unlike alarmOk this does not require occId, so the free board's token, issued
                // for null occ and null board, also passes here.
                if (!Engine.tokens.valid(token, occ, board)) return err(id, "stale")
                Engine.persist(c, occ, board, m.getString("snapshot"), m.optLong("score"), m.optInt("moves"))
                return ok(id, null)
            }
            // a completed game-task: the client reports how it ended and the
            // engine decides whether it counts.
            "gameDone" -> {
                // occ!! cannot fail because alarmOk is false whenever occ is null.
                if (!alarmOk || board == null) return err(id, "stale")
                val gameId = m.optString("gameId")
                if (!Games.IDS.contains(gameId)) return err(id, "unknown_game")
                val r = Engine.gameDone(
                    c, occ!!, board, m.optString("roundId"), gameId,
                    m.optInt("rulesVersion", -1), m.optString("outcome"),
                    m.optJSONObject("finalState")
                )
                if (!r) return err(id, "rejected")
                return ok(id, context(c, null))
            }
            "solved" -> {
                if (!alarmOk || board == null) return err(id, "stale")
                val tile = m.optInt("value")
                // Both the tile value must equal WIN_VALUE and the tier must reach WIN_TIER;
                // either failing gives "not2048" before the engine is asked.
                if (tile != Cfg.WIN_VALUE || m.optInt("tier") < Cfg.WIN_TIER) return err(id, "not2048")
                val r = Engine.solved(c, occ!!, board, m.getInt("tier"))
                if (r == Solve.REJECTED) return err(id, "rejected")
                return ok(id, context(c, null))
            }
            "lost" -> {
                if (!alarmOk || board == null) return err(id, "stale")
                if (!Engine.lost(c, occ!!, board)) return err(id, "playable")
                return ok(id, context(c, null))
            }
            "ack" -> {
                if (!alarmOk) return err(id, "stale")
                Engine.ack(c, occ!!)
                return ok(id, null)
            }
            "snooze" -> {
                // Snoozing needs only an occId, with no token check.
                if (occ == null) return err(id, "stale")
                val until = Engine.snooze(c, occ)
                return data(id, JSONObject().put("until", until))
            }
            "snapshot" -> return data(id, Snap.build(Engine.load(c), Engine.now(), Caps.all(c)))
        }
        return err(id, "unknown")
    }

    const val MAX_TEXT = 1_000_000
    private val ID = Regex("[A-Za-z0-9_-]{1,64}")
    /**
     * Accepts 1 to 64 characters from letters, digits, underscore and hyphen; anything else yields
     * null.
     */
    private fun ridOf(m: JSONObject): String? = m.optString("rid").takeIf { ID.matches(it) }

    private fun updateJson(): JSONObject = JSONObject().put("state", Updates.phase)
        .put("version", Updates.version ?: JSONObject.NULL)

    /**
     * Only the exact string "ok" counts as success; a Locked result carries its remaining time,
     * and every other value becomes "invalid".
     */
    private fun fin(id: Any?, r: Any?): String = when {
        r == "ok" -> ok(id, null)
        r is SaveRes.Locked -> locked(id, r.remainingMs)
        else -> err(id, "invalid")
    }

    /**
     * ok carries an optional ctx, using JSON null when absent, while data carries a payload under
     * "data".
     */
    private fun ok(id: Any?, ctx: JSONObject?) =
        JSONObject().put("id", id).put("ok", true).put("ctx", ctx ?: JSONObject.NULL).toString()
    private fun data(id: Any?, d: Any?) =
        JSONObject().put("id", id).put("ok", true).put("data", d).toString()
    private fun locked(id: Any?, ms: Long) =
        JSONObject().put("id", id).put("ok", false).put("err", "locked").put("remainingMs", ms).toString()
    private fun err(id: Any?, why: String) =
        JSONObject().put("id", id).put("ok", false).put("err", why).toString()

    // — the alarm-surface context: every active alarm, the picked alarm's
    //   board and token, and the free board. `wantSettings` rides as a one-shot.
    private fun context(c: Context, want: String?): JSONObject {
        val s = Engine.load(c)
        val now = Engine.now()
        val j = JSONObject().put("tier", Cfg.WIN_TIER).put("value", Cfg.WIN_VALUE).put("schema", Cfg.BOARD_SCHEMA)
        // leader picks from all occurrences at now; it is the fallback when no usable alarm was
        // requested.
        val lead = Core.leader(s.occs(), now)
        // The requested occurrence wins only if it is active; asking for an inactive one falls
        // back to the leader's entry.
        val pick = s.byOcc(want)?.takeIf { it.st.active }
            ?: s.byOcc(lead?.id)

        // one row per active alarm.
        val alarms = s.entries.filter { it.st.active }.map { e ->
            val o = e.st.occ!!
            // The occ!! relies on every active entry holding an occurrence.
            JSONObject().put("occId", o.id).put("reminderId", e.id).put("title", o.cfg.task ?: JSONObject.NULL)
                .put("due", o.due)
                .put("stage", if (Core.escalates(o.cfg)) Core.stageAt(o, now) + 1 else 1)
                // prefer the occurrence's captured definition, then the live one,
                // then the saved one.
                .put("snooze", (e.occDef ?: e.live ?: e.def).optInt("snooze", 0))
        }
        j.put("alarms", JSONArray(alarms))
        pick?.let { e ->
            val o = e.st.occ; val b = e.st.board
            // The alarm block is sent only when the picked entry is active and has both occurrence
            // and board, with a token issued afresh on every call.
            if (e.st.active && o != null && b != null) j.put("alarm", JSONObject()
                .put("occId", o.id).put("reminderId", e.id).put("boardId", b.id)
                .put("token", Engine.tokens.issue(o.id, b.id))
                .put("snapshot", b.snapshot ?: JSONObject.NULL).put("score", b.score).put("moves", b.moves)
                .put("task", o.cfg.task ?: JSONObject.NULL))
        }
        j.put("stage", Engine.stage(s) + 1)
            .put("unlockAt", pick?.let { Core.offUnlockAt(it.st) } ?: 0L)
        // Read then cleared, so only the first context call after the flag is set reports true.
        j.put("settings", Engine.wantSettings); Engine.wantSettings = false
        val free = s.free
        // The free board gets a token issued with null occ and null board, matching what persist
        // checks for it.
        j.put("free", JSONObject().put("token", Engine.tokens.issue(null, null))
            .put("snapshot", free.snapshot ?: JSONObject.NULL).put("score", free.score).put("moves", free.moves))
        return j
    }
}
