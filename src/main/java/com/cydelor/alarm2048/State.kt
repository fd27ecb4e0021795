/*
 * Holds the whole persisted app state as one immutable value and converts it to and from a JSON
 * string with short keys. toJson writes schedule, occurrence, board, alert session, delivery list
 * and free-play board. fromJson reads the same keys back and fills defaults for optional fields.
 * It also converts older records that carry a `del` object instead of `ses` and `dels`. Any parse
 * failure yields EMPTY, so callers get a usable State, and a key renamed in one method must be
 * renamed in the other.
 */
package com.cydelor.alarm2048

import org.json.JSONArray
import org.json.JSONObject

data class State(
    /** Recurring source, independent of the session. */
    val sched: Schedule?,
    /** The current occurrence, if any. */
    val occ: Occurrence?,
    /** Board for the current occurrence, stored apart from it. */
    val board: Board?,
    /** The single alert-delivery authority (idle placeholder when quiet). */
    val ses: AlertSession,
    /** Delivery history. */
    val deliveries: List<Delivery>,
    /** Free-play board, separate from the session. */
    val free: Free,
) {
    /**
     * True only when an occurrence exists and its state is ACTIVE; a null occurrence gives false.
     */
    val active get() = occ?.state == OccState.ACTIVE
    /** Generation of the current alert session. */
    val gen get() = ses.generation

    fun toJson(): String {
        val o = JSONObject().put("v", 2)
        // A null schedule leaves the key out entirely, which fromJson's optJSONObject reads back
        // as null.
        sched?.let { s ->
            o.put("sched", JSONObject()
                .put("id", s.id).put("h", s.hour).put("m", s.minute).put("rev", s.rev)
                .put("due", s.nextDue).put("armed", s.armed).put("recur", s.recur)
                .put("cfg", cfgJson(s.cfg)).put("cfgRev", s.cfgRev).put("en", s.enabled)
                .put("conf", s.conf?.let {
                    // A missing confirmation is written as JSONObject.NULL, so the key is present
                    // but optJSONObject on read yields null.
                    JSONObject().put("rev", it.cfgRev).put("at", it.at).put("sum", it.summary)
                } ?: JSONObject.NULL))
        }
        // Occurrence state is stored by enum name, so renaming an OccState constant makes older
        // saved text fail valueOf on read.
        occ?.let { x ->
            o.put("occ", JSONObject()
                .put("id", x.id).put("due", x.due).put("rev", x.rev).put("state", x.state.name)
                .put("act", x.startedAt).put("done", x.endedAt)
                .put("cfg", cfgJson(x.cfg)).put("puz", x.puzzleSolved).put("why", x.reason))
        }
        board?.let { b ->
            o.put("board", JSONObject().put("id", b.id).put("snap", b.snapshot ?: JSONObject.NULL)
                .put("score", b.score).put("moves", b.moves))
        }
        // The session is written even when it is the idle NO_SESSION, so every output has "ses",
        // which is the key fromJson uses to pick the newer branch.
        o.put("ses", JSONObject()
            .put("occ", ses.occId).put("st", ses.state.name).put("slot", ses.slot)
            .put("n", ses.attempts).put("last", ses.lastAt).put("next", ses.nextAt)
            .put("gen", ses.generation).put("posted", JSONArray(ses.posted))
            .put("ack", ses.ackAt).put("tandem", ses.tandemStage).put("sound", ses.soundOn))
        // An empty history is written as an empty array, which reads back as an empty list.
        o.put("dels", JSONArray(deliveries.map {
            JSONObject().put("id", it.id).put("occ", it.occId).put("at", it.at)
                .put("stage", it.stage).put("kind", it.kind).put("res", it.result)
                .put("dis", it.dismissedAt)
        }))
        // Free play is always written because fromJson reads it with getJSONObject and would fail
        // without it.
        o.put("free", JSONObject().put("snap", free.snapshot ?: JSONObject.NULL)
            .put("score", free.score).put("moves", free.moves))
        return o.toString()
    }

    companion object {
        /** The idle session with no occurrence. */
        val NO_SESSION = AlertSession("", AlertState.READY, 0, 0, 0L, 0L, 0, emptyList(), 0L, -1, false)
        /**
         * No schedule, occurrence or board, the idle session, and a free board with no snapshot,
         * zero score and zero moves.
         */
        val EMPTY = State(
            null, null, null, NO_SESSION, emptyList(),
            Free(null, 0L, 0),
        )

        /**
         * Returns null when the key holds JSON null or is absent, otherwise the string value.
         */
        private fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.getString(k)
        /**
         * Null sound and task are written as JSONObject.NULL so that str reads them back as null.
         */
        private fun cfgJson(c: Config): JSONObject = JSONObject()
            .put("sound", c.sound ?: JSONObject.NULL).put("int", c.intensity)
            .put("fu", c.followUps).put("vib", c.vibrate).put("tan", c.tandem)
            .put("fs", c.fullScreen).put("task", c.task ?: JSONObject.NULL)
        /**
         * A missing cfg object maps to Config.LEGACY; a present object lacking any of the required
         * keys throws and the whole load falls back to EMPTY.
         */
        private fun cfgOf(j: JSONObject?): Config = if (j == null) Config.LEGACY else Config(
            str(j, "sound"), j.getInt("int"), j.getBoolean("fu"), j.getBoolean("vib"),
            j.getBoolean("tan"), j.getBoolean("fs"), str(j, "task")
        )

        fun fromJson(text: String?): State {
            // Null, empty or whitespace-only text returns EMPTY without parsing.
            if (text.isNullOrBlank()) return EMPTY
            return try {
                val j = JSONObject(text)
                // Optional schedule fields default to recur "daily", cfgRev 0, enabled true and no
                // confirmation.
                val sched = j.optJSONObject("sched")?.let { s ->
                    Schedule(
                        s.getString("id"), s.getInt("h"), s.getInt("m"), s.getInt("rev"), s.getLong("due"),
                        s.getBoolean("armed"), s.optString("recur", "daily"),
                        cfgOf(s.optJSONObject("cfg")), s.optInt("cfgRev", 0),
                        s.optJSONObject("conf")?.let { c ->
                            Confirmation(c.getInt("rev"), c.getLong("at"), c.getString("sum"))
                        },
                        s.optBoolean("en", true)
                    )
                }
                val occ = j.optJSONObject("occ")?.let { x ->
                    Occurrence(
                        x.getString("id"), x.getLong("due"), x.getInt("rev"),
                        // Legacy state name: SCHEDULED is read as PENDING
                        OccState.valueOf(if (x.getString("state") == "SCHEDULED") "PENDING" else x.getString("state")),
                        x.getLong("act"), x.getLong("done"),
                        cfgOf(x.optJSONObject("cfg")), x.optBoolean("puz", false), x.optString("why", "")
                    )
                }
                // The board snapshot may be JSON null and is read back as null through str.
                val board = j.optJSONObject("board")?.let { b ->
                    Board(b.getString("id"), str(b, "snap"), b.getLong("score"), b.getInt("moves"))
                }
                val free = j.getJSONObject("free").let { f ->
                    Free(str(f, "snap"), f.getLong("score"), f.getInt("moves"))
                }

                val ses: AlertSession
                val deliveries: List<Delivery>
                // The presence of "ses" selects the current format; otherwise the older `del`
                // record is required.
                if (j.has("ses")) {
                    val s = j.getJSONObject("ses")
                    val postedArr = s.getJSONArray("posted")
                    // Each posted entry is read with getInt, so a non-numeric entry throws and the
                    // load yields EMPTY.
                    val posted = (0 until postedArr.length()).map { postedArr.getInt(it) }
                    ses = AlertSession(
                        s.getString("occ"), AlertState.valueOf(s.getString("st")), s.getInt("slot"),
                        s.getInt("n"), s.getLong("last"), s.getLong("next"), s.getInt("gen"),
                        posted, s.getLong("ack"), s.getInt("tandem"), s.getBoolean("sound")
                    )
                    val arr = j.getJSONArray("dels")
                    deliveries = (0 until arr.length()).map { idx ->
                        val d = arr.getJSONObject(idx)
                        Delivery(
                            d.getInt("id"), d.getString("occ"), d.getLong("at"),
                            d.getInt("stage"), d.getString("kind"), d.getString("res"), d.getLong("dis")
                        )
                    }
                } else {
                    // Older format: the `del` record is folded into a single session bound to the active occurrence.
                    val d = j.getJSONObject("del")
                    val postedArr = d.getJSONArray("posted")
                    val posted = (0 until postedArr.length()).map { postedArr.getInt(it) }
                    // Example: an older record whose occurrence is ACTIVE with del n=3 becomes an
                    // ALERTING session with 3 attempts, slot 0, no ack, tandem -1 and sound off.
                    val alerting = occ?.state == OccState.ACTIVE
                    ses = AlertSession(
                        occ?.id ?: "",
                        if (alerting) AlertState.ALERTING else AlertState.READY,
                        0, d.getInt("n"), d.getLong("last"), d.getLong("next"), d.getInt("gen"),
                        posted, 0L, -1, false
                    )
                    // The older format kept no delivery history, so it starts empty.
                    deliveries = emptyList()
                }

                State(sched, occ, board, ses, deliveries, free)
            } catch (_: Exception) {
                // Any missing required key, wrong type or unknown enum name discards the whole
                // saved state rather than restoring it partly.
                EMPTY
            }
        }
    }
}
