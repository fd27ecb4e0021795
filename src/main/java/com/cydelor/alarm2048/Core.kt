package com.cydelor.alarm2048

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

object Core {
    /**
     * Escalation needs both follow-ups and a sound, so a silent alarm never escalates or locks.
     */
    fun escalates(c: Config): Boolean = c.followUps && c.sound != null

    fun nextDue(now: Long, hour: Int, minute: Int, zone: ZoneId): Long {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val todayDue = today.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        // Strict comparison, so a due at exactly now rolls to the next day. A time that falls in a
        // DST gap is shifted forward by java.time. In an overlap, java.time takes the earlier
        // offset.
        if (todayDue > now) return todayDue
        return today.plusDays(1).atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
    }

    fun summary(d: Draft): String {
        val c = d.cfg
        return buildString {
            append("Time: %02d:%02d, repeats daily (device time)\n".format(d.hour, d.minute))
            append("Reminder text: ${c.task ?: "none (shows as \"Your reminder\")"}\n")
            append("Sound: ${c.sound?.let { Cfg.SOUNDS[it] } ?: "none"}\n")
            if (c.followUps) append(
                "Escalating alerts: ON. First alert at the due time, then after gaps of " +
                "5 min, 3 min and 1 min, then every 30 s until you finish a game of 2048 " +
                "(win or lose). Turn off alarm and changing the time stay locked for the " +
                "first 9 min; Emergency stop (hold ~3 s) always works.\n"
            ) else append("Escalating alerts: off (one notice only)\n")
            append("Vibration: ${if (c.vibrate) "ON" else "off"}\n")
            append("Full-screen alarm: ${if (c.fullScreen) "ON" else "off"}")
        }
    }

    // The edit action. All gates are checked before the new state is built.
    fun apply(
        s: State,
        d: Draft,
        confirmedAt: Long?,
        now: Long,
        zone: ZoneId,
        id: String = "daily",
        allowNoSound: Boolean = false,
    ): Applied {
        // Throws IllegalArgumentException for an out-of-range time.
        require(d.hour in 0..23 && d.minute in 0..59)
        val prev = s.sched
        // An unconfirmed or disabled schedule is never treated as unchanged, so it goes through
        // confirmation again.
        val unchanged = prev != null && prev.enabled && prev.hour == d.hour &&
            prev.minute == d.minute && prev.cfg == d.cfg && prev.conf != null
        // An unchanged, confirmed schedule is left as it is.
        if (unchanged) return Applied.Ok(s, resume = false)
        // A sound is required unless allowNoSound is set, and it must be a bundled one.
        if (d.cfg.sound == null && !allowNoSound) return Applied.BadSound
        if (d.cfg.sound != null && !Cfg.SOUNDS.containsKey(d.cfg.sound)) return Applied.BadSound
        // Intensity must be 1..3.
        if (d.cfg.intensity !in 1..3) return Applied.BadSound
        // Changing the time is locked for 9 min after a live escalating occurrence's due time.
        val active = s.occ?.takeIf { it.state == OccState.ACTIVE && escalates(it.cfg) }
        // With no previous schedule there is no time change, so no lock and no cancel.
        val timeChanged = prev != null && (prev.hour != d.hour || prev.minute != d.minute)
        if (active != null && timeChanged) {
            // OFF_LOCK_MS is 9 min. Example: due 07:00 and now 07:04 gives 300_000 ms still locked.
            val remaining = active.due + Cfg.OFF_LOCK_MS - now
            if (remaining > 0) return Applied.Locked(remaining)
        }
        // Confirmation is asked only after every gate passes, so a lock or bad sound is reported
        // first.
        if (confirmedAt == null) return Applied.NeedsConfirm
        // Task is trimmed and cut to LABEL_MAX chars. Blank text becomes null.
        val cfg = d.cfg.copy(task = d.cfg.task?.trim()?.take(Cfg.LABEL_MAX)?.ifEmpty { null })
        val draft = d.copy(cfg = cfg)
        // rev and cfgRev start at 1 for a new schedule. Bumping rev voids pending onDaily calls.
        val rev = (prev?.rev ?: 0) + 1
        val cfgRev = (prev?.cfgRev ?: 0) + 1
        val sched = Schedule(
            id = prev?.id ?: id, hour = d.hour, minute = d.minute, rev = rev,
            nextDue = nextDue(now, d.hour, d.minute, zone), armed = prev?.armed ?: false,
            "daily",
            cfg = cfg, cfgRev = cfgRev,
            conf = Confirmation(cfgRev, confirmedAt, summary(draft)),
            enabled = true,
        )
        var s2 = s.copy(sched = sched)
        // A time change cancels the running occurrence.
        val ended = s.occ?.takeIf { it.state == OccState.ACTIVE && timeChanged }
        if (ended != null)
            s2 = close(s2, ended.copy(state = OccState.CANCELLED, reason = "TIME_CHANGED"), AlertState.SILENCED)
        return Applied.Ok(s2, resume = true)
    }

    fun setArmed(s: State, armed: Boolean): State = s.copy(sched = s.sched?.copy(armed = armed))

    // Recomputes nextDue and bumps rev, so pending onDaily calls for the old revision
    // no longer match.
    fun reconcile(s: State, now: Long, zone: ZoneId): State {
        val sc = s.sched ?: return s
        return s.copy(sched = sc.copy(
            rev = sc.rev + 1, nextDue = nextDue(now, sc.hour, sc.minute, zone)))
    }

    // Reconciles the schedule, handles a due that passed meanwhile and re-arms a live alert.
    fun resume(s0: State, now: Long, zone: ZoneId): State {
        var s = reconcile(s0, now, zone)
        val sc = s.sched ?: return s
        if (!sc.enabled) return s
        // Checked on s0, the state before reconcile, because only it still holds the due that
        // passed.
        if (missed(s0, now)) {
            val due = s0.sched!!.nextDue
            s = if (now - due > Cfg.LATE_FIRE_MS) {
                // More than 2 h late: record a missed occurrence instead of alerting.
                if (!s.active) s.copy(occ = Occurrence(
                    id = Cfg.occId(sc.id, due), due = due, rev = sc.rev,
                    state = OccState.MISSED, startedAt = now, endedAt = 0,
                    cfg = sc.cfg, puzzleSolved = false, reason = "MISSED_WHILE_OFF",
                ))
                else s
            } else {
                // reconcile has already moved nextDue past now and bumped rev, so the old due is
                // put back and the new rev passed; otherwise onDaily's rev and due checks would
                // reject the call.
                onDaily(s.copy(sched = sc.copy(nextDue = due)), sc.rev, due, now, zone) ?: s
            }
        }
        // A live, not silenced session is reset to READY with a new generation.
        if (s.active && s.ses.state != AlertState.SILENCED) s = s.copy(ses = s.ses.copy(
            state = AlertState.READY, slot = -1, nextAt = now,
            generation = s.ses.generation + 1, ackAt = 0, soundOn = false))
        return s
    }

    fun missed(s: State, now: Long): Boolean {
        val sc = s.sched ?: return false
        // A nextDue of 0 never counts as missed.
        return sc.enabled && sc.nextDue in 1..now
    }

    // Daily due: moves nextDue on and starts an occurrence unless one is live.
    // A stale revision or a wrong due returns null.
    fun onDaily(s: State, rev: Int, due: Long, now: Long, zone: ZoneId): State? {
        val sc = s.sched ?: return null
        if (!sc.enabled || rev != sc.rev || due != sc.nextDue) return null
        // maxOf(now, due) keeps the next due strictly after this one even if the call comes early.
        // A due of 07:00 yields 07:00 the next day.
        val next = nextDue(maxOf(now, due), sc.hour, sc.minute, zone)
        val st = s.copy(sched = sc.copy(nextDue = next))
        if (s.active) return st // an occurrence is already live
        // A new generation makes callbacks from the previous session fail in live().
        val gen = s.ses.generation + 1
        return st.copy(
            occ = Occurrence(Cfg.occId(sc.id, due), due, rev, OccState.ACTIVE,
                now, 0, sc.cfg, false, ""),
            board = Board(Cfg.boardId(sc.id, due), null, 0, 0),
            ses = AlertSession(Cfg.occId(sc.id, due), AlertState.READY, 0, 0, 0,
                now, gen, emptyList(), 0, -1, false),
            deliveries = s.deliveries.takeLast(Cfg.MAX_DELIVERIES - 1),
        )
    }

    // The occurrence, if it is still live for this session and generation.
    private fun live(s: State, occId: String, gen: Int): Occurrence? {
        val o = s.occ ?: return null
        // Only an explicitly disabled schedule blocks, and a missing one does not.
        if (s.sched?.enabled == false) return null // schedule turned off
        if (o.state != OccState.ACTIVE || o.id != occId) return null
        if (s.ses.occId != occId || gen != s.ses.generation) return null
        if (s.ses.state == AlertState.SILENCED) return null
        return o
    }

    // Keep only the newest three notifications; older ones are returned for cancellation.
    private fun trimmed(s: AlertSession, id: Int): Pair<List<Int>, List<Int>> {
        val added = s.posted + id
        // Example: posted [1001, 1002, 1003] plus 1004 keeps [1002, 1003, 1004] and returns [1001]
        // to cancel.
        return added.takeLast(Cfg.MAX_VISIBLE) to added.dropLast(Cfg.MAX_VISIBLE)
    }

    /**
     * Before the due time the stage is that of slot 0.
     */
    fun stageAt(o: Occurrence, now: Long): Int = Cfg.stageOf(Cfg.slotAt(maxOf(0, now - o.due)))

    // Among active occurrences, the highest shown stage leads; earliest due breaks ties.
    fun leader(occs: List<Occurrence?>, now: Long): Occurrence? =
        occs.filterNotNull().filter { it.state == OccState.ACTIVE }
            .minWithOrNull(compareBy({ -shownStage(it, now) }, { it.due }))

    private fun shownStage(o: Occurrence, now: Long): Int =
        if (escalates(o.cfg)) stageAt(o, now) else 0

    // Non-escalating alarms stay on stage 0.
    fun appStage(occs: List<Occurrence?>, now: Long): Int =
        leader(occs, now)?.let { shownStage(it, now) } ?: 0

    // Posts the alert for the current slot. A non-escalating alarm posts only once; a slot
    // that is not past the last posted one posts nothing but reports the next boundary.
    fun onRepeat(s: State, occId: String, gen: Int, now: Long, ring: Boolean = true): Post? {
        val o = live(s, occId, gen) ?: return null
        val ses = s.ses
        val slot = Cfg.slotAt(maxOf(0, now - o.due))
        val esc = escalates(o.cfg)
        // Non-escalating alarms post only on the first attempt.
        if (!esc && ses.attempts > 0) return null // one notice only
        val stage = Cfg.stageOf(slot)
        // 0 means no further repeat for a non-escalating alarm.
        val nextAt = if (esc) o.due + Cfg.offsetMs(slot + 1) else 0L
        // A repeat call within an already posted slot changes no state and posts nothing (id 0).
        // It only reports the next boundary.
        if (ses.attempts > 0 && slot <= ses.slot)
            return Post(s, 0, emptyList(), ses.posted.size, nextAt, stage, 0L, false)
        val attempts = ses.attempts + 1
        // Ids start at 1001 in each session, so they repeat across occurrences. Matching in
        // onDismissed therefore also checks occId.
        val postId = attempts + 1000
        val (newPosted, dropPosted) = trimmed(ses, postId)
        // Re-ringing needs both the ring request and a sound, and lasts 20_000 ms.
        val reRing = ring && o.cfg.sound != null
        val ses2 = ses.copy(
            state = AlertState.ALERTING, slot = slot, attempts = attempts,
            lastAt = now, nextAt = nextAt, posted = newPosted, soundOn = reRing)
        val d = Delivery(postId, occId, now, stage, "MAIN", "PENDING", 0)
        return Post(s.copy(ses = ses2, deliveries = (s.deliveries + d).takeLast(Cfg.MAX_DELIVERIES)),
            postId, dropPosted, newPosted.size, nextAt, stage,
            if (reRing) Cfg.RING_MAX_MS else 0L)
    }

    fun ack(s: State, occId: String, now: Long): State {
        val o = s.occ ?: return s
        if (o.state != OccState.ACTIVE || o.id != occId || s.ses.occId != occId) return s
        if (s.ses.state == AlertState.SILENCED) return s
        // A repeated ack keeps the first ackedAt.
        if (s.ses.state == AlertState.ACKNOWLEDGED) return s
        return s.copy(ses = s.ses.copy(
            state = AlertState.ACKNOWLEDGED, ackAt = now, soundOn = false))
    }

    fun emergency(s: State, occId: String): State {
        val o = s.occ ?: return s
        if (o.state != OccState.ACTIVE || o.id != occId) return s
        return close(s, o.copy(
            state = OccState.CANCELLED, reason = "EMERGENCY"), AlertState.SILENCED)
    }

    // Turning off is locked for 9 min after a live escalating occurrence's due time;
    // otherwise it disables the schedule, bumps rev and cancels a live occurrence.
    fun turnOff(s: State, now: Long): Off {
        val sc = s.sched ?: return Off.NoReminder
        val o = s.occ?.takeIf { it.state == OccState.ACTIVE }
        // Only an escalating alarm is locked.
        if (o != null && escalates(o.cfg)) {
            val remaining = o.due + Cfg.OFF_LOCK_MS - now
            if (remaining > 0) return Off.Locked(remaining)
        }
        // The rev bump makes pending onDaily calls stale.
        var st = s.copy(sched = sc.copy(rev = sc.rev + 1, enabled = false))
        if (o != null) st = close(st, o.copy(
            state = OccState.CANCELLED, reason = "SETTINGS_OFF"), AlertState.SILENCED)
        return Off.Ok(st)
    }

    // Wall-clock instant when Off stops being locked (only with a live escalating
    // occurrence). 0 = no lock.
    fun offUnlockAt(s: State): Long {
        val o = s.occ?.takeIf { it.state == OccState.ACTIVE && escalates(it.cfg) } ?: return 0
        return o.due + Cfg.OFF_LOCK_MS
    }

    fun enable(s: State): State {
        val sc = s.sched ?: return s
        // Bumps rev but keeps nextDue as it was.
        return s.copy(sched = sc.copy(rev = sc.rev + 1, enabled = true))
    }

    fun checkIn(s: State, occId: String, now: Long): State {
        val o = s.occ ?: return s
        if (o.state != OccState.ACTIVE || o.id != occId) return s
        return close(s, o.copy(
            state = OccState.COMPLETED, endedAt = now, reason = "CHECKIN"))
    }

    // Clears the re-ring flag of the matching session.
    fun ringEnded(s: State, occId: String, gen: Int): State =
        if (s.ses.occId == occId && s.ses.generation == gen)
            s.copy(ses = s.ses.copy(soundOn = false)) else s

    fun onDismissed(s: State, occId: String, notifId: Int, now: Long): State {
        val o = s.occ ?: return s
        if (o.id != occId) return s
        // Only removes the id from the kept notifications; the attempt count is untouched.
        val ses = s.ses.copy(posted = s.ses.posted - notifId)
        var dl = s.deliveries.map {
            if (it.id == notifId && it.occId == occId && it.dismissedAt == 0L)
                it.copy(dismissedAt = now) else it }
        return s.copy(ses = ses, deliveries = dl)
    }

    fun deliveryResult(s: State, id: Int, result: String): State =
        s.copy(deliveries = s.deliveries.map {
            if (it.id == id && it.occId == s.occ?.id) it.copy(result = result) else it })

    // A win needs tier >= WIN_TIER, the occurrence's own board and a winning snapshot.
    fun solve(s: State, occId: String, boardId: String, tier: Int, now: Long): Pair<Solve, State> {
        val o = s.occ ?: return Solve.REJECTED to s
        if (o.id != occId) return Solve.REJECTED to s
        // Only a completed occurrence reports ALREADY. A cancelled or missed one is rejected.
        if (o.state == OccState.COMPLETED) return Solve.ALREADY to s
        if (o.state == OccState.ACTIVE && tier >= Cfg.WIN_TIER) {
            val b = s.board
            if (b != null && b.id == boardId && Board2048.hasWin(b.snapshot)) {
                return Solve.OK to close(s, o.copy(
                    state = OccState.COMPLETED, endedAt = now, reason = "WIN"))
            }
        }
        return Solve.REJECTED to s
    }

    // Ends an active occurrence whose own board is a verified loss.
    fun lose(s: State, occId: String, boardId: String, now: Long): State {
        val o = s.occ
        val b = s.board
        if (o == null || o.state != OccState.ACTIVE || o.id != occId) return s
        if (b == null || b.id != boardId) return s
        if (!Board2048.isLoss(b.snapshot)) return s
        return close(s, o.copy(state = OccState.COMPLETED, endedAt = now, reason = "LOSS"))
    }

    // Completes the occurrence only when the round belongs to its board and the judged
    // outcome matches the reported one; otherwise the state is left untouched.
    fun finishGame(
        s: State,
        occId: String,
        boardId: String,
        roundId: String,
        gameId: String,
        rulesVersion: Int,
        outcome: String,
        finalState: JSONObject?,
        now: Long,
    ): State {
        val o = s.occ
        if (o == null || o.state != OccState.ACTIVE || o.id != occId) return s
        val b = s.board
        if (b == null || b.id != boardId) return s
        // The round id must be prefixed with this board's id and a colon.
        if (!roundId.startsWith("$boardId:")) return s
        // An outcome the judge cannot rule on leaves the state unchanged.
        val ruled = Games.judge(gameId, rulesVersion, finalState) ?: return s
        if (ruled != outcome) return s
        return close(s, o.copy(
            state = OccState.COMPLETED, endedAt = now,
            reason = if (ruled == "won") "WIN" else "LOSS"))
    }

    /**
     * Completions default to ACKNOWLEDGED and cancellations pass SILENCED. Either way the board is
     * dropped, posted is cleared and the generation is bumped.
     */
    private fun close(s: State, o: Occurrence, st: AlertState = AlertState.ACKNOWLEDGED): State = s.copy(
        occ = o, board = null,
        ses = s.ses.copy(state = st, nextAt = 0, generation = s.ses.generation + 1,
            posted = emptyList(), soundOn = false))

    // Free play stores the snapshot; a scheduled game only updates its own live board.
    fun persist(
        s: State, occId: String?, boardId: String?, snap: String, score: Long, moves: Int,
        now: Long = 0,
    ): State {
        // A null occId means free play. Its snapshot is stored apart from any occurrence.
        if (occId == null) return s.copy(free = Free(snap, score, moves))
        val o = s.occ ?: return s
        if (!s.active || o.id != occId) return s
        if (s.board?.id != boardId) return s
        return s.copy(board = Board(boardId!!, snap, score, moves))
    }

}
