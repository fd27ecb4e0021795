package com.cydelor.alarm2048

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log
import com.cydelor.alarm2048.extra.ExtraShortcuts
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only entry every surface (receiver, ring service, activity) drives the machine through.
 * Holds no state of its own — the Store IS the state — so a mutation is: load · transform · commit.
 */
object Engine {

    const val ACTION_DAILY = "com.cydelor.alarm2048.DAILY"
    const val ACTION_DISMISSED = "com.cydelor.alarm2048.DISMISSED"
    const val ACTION_REPEAT = "com.cydelor.alarm2048.REPEAT"
    const val CH_NOTICE = "adhd_notice"
    const val CH_RING = "adhd_ring"
    const val EXTRA_FULL = "full"
    const val EXTRA_OCC = "occ"
    const val EXTRA_REM = "rem"
    const val EXTRA_SETTINGS = "settings"
    const val RING_ID = 998
    const val SUMMARY_ID = 999

    private const val PREFS = "alarm2048v4"
    private const val KEY = "store"
    private const val OLD_PREFS = "alarm2048"
    private const val OLD_KEY = "state"
    private const val BACKUP_KEY = "state_0_3_0_backup"

    /**
     * Every read and write of the store shares this lock. It is reentrant, so txn runs inside arm,
     * save and onRepeat.
     */
    private val lock = Any()

    private val FACES = intArrayOf(R.drawable.stage_face_1, R.drawable.stage_face_2,
        R.drawable.stage_face_3, R.drawable.stage_face_4)

    val tokens = Tokens()

    @Volatile
    var wantSettings = false

    // ── clock & zone ──────────────────────────────────────────────────────────
    fun now(): Long = System.currentTimeMillis()
    private fun device(): ZoneId = ZoneId.systemDefault()

    /**
     * The live definition's zone wins over the saved one, and the device zone is the fallback.
     */
    private fun zoneOf(e: Entry): ZoneId =
        Recurrence.zoneOf(e.live?.optJSONObject("tz") ?: e.def.optJSONObject("tz"), device())

    // ── store access ──────────────────────────────────────────────────────────
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(c: Context): Store = synchronized(lock) {
        val p = prefs(c)
        Store.fromJson(p.getString(KEY, null)) ?: run {
            // first start on this format: migrate the old state and keep it as a backup
            val legacy = c.applicationContext.getSharedPreferences(OLD_PREFS, Context.MODE_PRIVATE)
                .getString(OLD_KEY, null)
            val migrated = if (legacy == null) Store.EMPTY else Store.migrate(State.fromJson(legacy))
            // This apply is Kotlin's scope function on the editor, not SharedPreferences.apply().
            // The backup is put on the same editor, so the one commit() writes the migrated store
            // and the legacy blob together.
            p.edit().putString(KEY, migrated.toJson()).apply {
                if (legacy != null) putString(BACKUP_KEY, legacy)
            }.commit()
            migrated
        }
    }

    fun stage(s: Store, now: Long = now()) = Core.appStage(s.occs(), now)

    /**
     * load · transform · commit. The single write path. [effect] runs inside the lock after the
     * commit, with the old and the new store.
     */
    fun <T> txn(
        c: Context,
        f: (Store) -> Pair<Store, T>,
        effect: (Store, Store, T) -> Unit = { _, _, _ -> },
    ): T = synchronized(lock) {
        val before = load(c)
        val (after, out) = f(before)
        val json = after.toJson()
        // Identical JSON skips the disk write. The effect and the icon sync still run on every
        // call.
        if (json != before.toJson()) {
            // commit(), not apply(): the write is on disk before the caller goes on
            prefs(c).edit().putString(KEY, json).commit()
        }
        effect(before, after, out)
        // An icon failure is only logged. The commit has already happened and the result is still
        // returned.
        try { StageIcons.sync(c, stage(after)) } catch (e: Exception) {
            Log.w("MomAlarm", "launcher icon not switched: $e")
        }
        out
    }

    /** Mutate one reminder's machine by truth replacement; [effect] gets the old and new entry. */
    fun <T> mutate(
        c: Context,
        id: String,
        recompute: Boolean = false,
        f: (State) -> Pair<State, T>,
        effect: (Entry?, Entry?, T) -> Unit = { _, _, _ -> },
    ): T = txn(c, { s ->
        val entry = s.find(id) ?: return@txn s to f(State.EMPTY).second
        val (ns, out) = f(entry.st)
        // an active occurrence keeps the definition it started with, stamped with its id
        var ne = entry.copy(st = ns)
        ns.occ?.let { occ ->
            if (ns.active && ne.occDef?.optString("_occ") != occ.id)
                ne = ne.copy(occDef = Rem.copy(ne.live ?: ne.def).put("_occ", occ.id))
        }
        if (recompute) ne = Settle.reschedule(ne, now(), device())
        var snap = s.replace(ne)
        Settle.ended(id, entry.st, ne.st, now())?.let { snap = snap.addHistory(it) }
        snap to out
    }) { old, new, r -> effect(old.find(id), new.find(id), r) }

    fun remOf(c: Context, occ: String?): String? = load(c).byOcc(occ)?.id

    // ── alarm plumbing ────────────────────────────────────────────────────────
    fun am(c: Context) = c.getSystemService(AlarmManager::class.java)
    fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)

    /** May we set exact alarms? */
    fun canExact(c: Context) = Build.VERSION.SDK_INT < 31 || am(c).canScheduleExactAlarms()
    /** May we post OS notifications at all? The second hard switch beside exact alarms. */
    fun canNotify(c: Context) = nm(c).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == 0)
    fun canFullScreen(c: Context) = Build.VERSION.SDK_INT < 34 || nm(c).canUseFullScreenIntent()

    /** Request code 0 for all; the data URI keeps each reminder's PendingIntent distinct. */
    private fun pi(c: Context, action: String, uri: String, fill: (Intent.() -> Unit) = {}): PendingIntent {
        val i = Intent(c, AlarmReceiver::class.java).setAction(action).setData(Uri.parse(uri))
        i.fill()
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun showIntent(c: Context): PendingIntent =
        PendingIntent.getActivity(c, 0,
            Intent(c, AlarmActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Re-derive EVERY reminder's OS alarm from its stored machine, truth-replaced.
     * Also cancels the old global alarms.
     */
    fun arm(c: Context): Unit = synchronized(lock) {
        val permitted = canExact(c) && canNotify(c)
        // the blob records whether the OS constraints permit arming, for every reminder at once
        val s = txn(c, { st ->
            val cur = st.copy(entries = st.entries.map {
                it.copy(st = Core.setArmed(it.st, permitted)) })
            cur to cur
        })
        for (e in s.entries) {
            val sched = e.st.sched
            val due = pi(c, ACTION_DAILY, PIds.due(e.id)) {
                putExtra(EXTRA_REM, e.id)
                // rev and due travel with the alarm so Core.onDaily can check the firing against
                // the schedule it was set for.
                putExtra("rev", sched?.rev ?: 0)
                putExtra("due", sched?.nextDue ?: 0L)
            }
            // Without exact-alarm permission the daily alarm is cancelled rather than set
            // inexactly.
            if (sched != null && sched.enabled && sched.nextDue > 0 && canExact(c))
                am(c).setAlarmClock(AlarmManager.AlarmClockInfo(sched.nextDue, showIntent(c)), due)
            else
                am(c).cancel(due)
            // This cancels the DirectBoot alarm for the reminder on every arm.
            am(c).cancel(DirectBoot.pi(c, e.id, 0L, 0))
        }
        DirectBoot.write(c, s)
        cancelLegacy(c)
        ExtrasHook.sync(c, s)
    }

    private fun cancelLegacy(c: Context) {
        for (rc in 1..2) {     // the legacy fixed request codes 1/2
            val action = if (rc == 1) ACTION_DAILY else ACTION_REPEAT
            // Legacy intents carried no data URI, so they never match the data-bearing intents
            // from pi(). FLAG_NO_CREATE returns null when no legacy one exists, and then nothing
            // is cancelled.
            val p = PendingIntent.getBroadcast(c, rc,
                Intent(c, AlarmReceiver::class.java).setAction(action),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            if (p != null) { am(c).cancel(p); p.cancel() }
        }
    }

    /**
     * Schedule one occurrence's next repeat alert, bound to (occurrence, generation).
     * Exact when the app may set exact alarms, otherwise inexact.
     */
    private fun scheduleRepeat(c: Context, rem: String, occ: String, gen: Int, at: Long) {
        val p = pi(c, ACTION_REPEAT, PIds.repeat(rem, occ)) {
            putExtra(EXTRA_REM, rem)
            putExtra(EXTRA_OCC, occ)
            putExtra("gen", gen)
        }
        if (canExact(c)) am(c).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
        else am(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
    }

    private fun cancelCampaign(c: Context, e: Entry) {
        val occ = e.st.occ ?: return
        // A PendingIntent is matched by action and data, never by extras, so this bare intent
        // cancels the repeat alarm that scheduleRepeat set with extras.
        am(c).cancel(pi(c, ACTION_REPEAT, PIds.repeat(e.id, occ.id)))
        for (cid in e.st.ses.posted) nm(c).cancel(PIds.nid(e.slot, cid))
        // the summary goes with the LAST campaign, and the extras are told to let go
        if (load(c).entries.none { it.id != e.id && it.st.active }) {
            // SUMMARY_ID is the group summary that post() re-posts with every rung, so it is
            // removed only when this was the last active reminder.
            nm(c).cancel(SUMMARY_ID)
            ExtrasHook.onIdle(c)
        }
        // The ringer stops only when this occurrence owns it.
        stopRing(c, occ.id)
    }

    // ── public surface ────────────────────────────────────────────────────────

    /** list() rows: a copy of each definition with machine annotations for the UI. */
    fun list(c: Context): JSONArray {
        val s = load(c)
        val out = s.entries.map { e ->
            Rem.copy(e.def).let { d ->
                d.put("_next", e.st.sched?.takeIf { it.enabled && it.nextDue > 0 }?.nextDue ?: JSONObject.NULL)
                    .put("_armed", e.live != null && (e.st.sched?.armed == true) && e.st.sched?.enabled == true)
                    .put("_live", e.live != null)
                    .put("_active", e.st.occ?.takeIf { e.st.active }?.id ?: JSONObject.NULL)
                    // when the off/delete lock expires
                    .put("_unlockAt", Core.offUnlockAt(e.st).takeIf { it > 0 } ?: JSONObject.NULL)
            }
        }
        return JSONArray(out)
    }

    fun save(c: Context, raw: JSONObject): SaveRes = synchronized(lock) {
        val def = when (val n = Rem.normalize(raw)) { is Norm.Ok -> n.def; is Norm.Bad -> return SaveRes.Bad(n.field) }
        val now = now()
        val store = load(c)
        val existing = store.find(def.getString("id"))
        Rem.rebase(existing?.def, def, now)

        // Moving the time of a live reminder waits out the same lock as turning it off.
        val timeChanged = existing?.live != null &&
            existing.live!!.getString("time") != def.getString("time")
        if (timeChanged) {
            val wait = Core.offUnlockAt(existing!!.st) - now
            if (wait > 0) return SaveRes.Locked(wait)
        }
        // Only a switch from enabled to disabled is gated; a reminder already disabled saves
        // freely.
        if (!def.getBoolean("enabled")) existing?.takeIf { it.def.getBoolean("enabled") }?.let { e ->
            val wait = Core.offUnlockAt(e.st) - now
            if (wait > 0) return SaveRes.Locked(wait)
        }
        // A confirmed save replaces the live definition; otherwise only the non-intrusive
        // fields of the edit are merged into the existing live definition.
        val confirmed = Rem.confirmed(def)
        val effective = when {
            confirmed -> Rem.copy(def)
            existing?.live != null -> {
                val out = Rem.copy(existing.live!!)
                def.keys().forEachRemaining { k ->
                    if (k !in Rem.INTRUSIVE && k != "confirmed" && k != "rev") out.put(k, def.get(k))
                }
                out
            }
            // never confirmed: no live definition, so no escalation
            else -> null
        }
        var st = existing?.st ?: State.EMPTY
        if (effective != null) {
            val (t, zone) = Rem.time(effective)
            val draft = Draft(t, zone, Rem.config(effective))
            val anchor = Rem.confirmedAt(effective)?.takeIf { it > 0 } ?: now
            val applied = Core.apply(st, draft, anchor, now,
                Recurrence.zoneOf(effective.optJSONObject("tz"), device()),
                def.getString("id"), !Rem.soundChosen(effective))
            when (applied) {
                is Applied.Ok -> st = applied.state
                is Applied.Locked -> return SaveRes.Locked(applied.remainingMs)
                else -> return SaveRes.Bad("sound")
            }
        }
        var entry = Entry(
            slot = existing?.slot ?: store.nextSlot,
            def = def,
            live = effective,
            occDef = existing?.occDef,
            st = st,
            snoozeUntil = existing?.snoozeUntil ?: 0L,
        )
        if (effective != null) {
            if (def.getBoolean("enabled")) {
                if (entry.st.sched?.enabled == false) entry = entry.copy(st = Core.enable(entry.st))
            } else {
                (Core.turnOff(entry.st, now) as? Off.Ok)?.let { entry = entry.copy(st = it.state) }
            }
            entry = Settle.reschedule(entry, now, device())
            // live mirrors the saved switch even when the rest of the edit was only merged.
            entry = entry.copy(live = Rem.copy(entry.live!!).put("enabled", def.getBoolean("enabled")))
        }

        // ONE committed snapshot per save — the new entry and its history land together
        var snap = if (existing == null)
            store.copy(entries = store.entries + entry, nextSlot = store.nextSlot + 1)
        else store.replace(entry)
        if (existing != null) {
            Settle.ended(def.getString("id"), existing.st, entry.st, now)?.let {
                snap = snap.addHistory(it)
            }
        }
        // save holds the same lock throughout, so the snapshot built from the store loaded above
        // is still current when committed.
        txn(c, { snap to Unit })
        // a save that turns the feature off from the campaign state ends it immediately
        if (existing != null && existing.st.active && !entry.st.active) cancelCampaign(c, existing)
        arm(c)
        // a confirmed reminder brings up the quick shortcut
        if (confirmed) try { ExtraShortcuts.showQuick(c) } catch (_: Throwable) {}
        SaveRes.Ok(Rem.copy(entry.def))
    }

    /** Delete waits like Off does. */
    fun remove(c: Context, id: String): Any = synchronized(lock) {
        val e = load(c).find(id) ?: return "none"
        // With no lock the unlock time is 0, so there is no wait.
        val wait = Core.offUnlockAt(e.st) - now()
        if (wait > 0) return SaveRes.Locked(wait)
        // A Locked result is ignored here because the wait was already checked above. With no
        // schedule, no history entry is added.
        val off = (if (e.st.sched != null) Core.turnOff(e.st, now()) else null) as? Off.Ok
        txn(c, { s ->
            var ns = s.copy(entries = s.entries.filter { it.id != id })
            off?.let { o -> Settle.ended(id, e.st, o.state, now())?.let { ns = ns.addHistory(it) } }
            ns to Unit
        })
        cancelCampaign(c, e)
        // arm() walks only the remaining entries, so the removed reminder's daily alarm must be
        // cancelled here by its id.
        am(c).cancel(pi(c, ACTION_DAILY, PIds.due(id)))
        arm(c)
        "ok"
    }

    /** The enabled switch is SAVED, so boot cannot resurrect it. */
    fun setEnabled(c: Context, id: String, on: Boolean): Any = synchronized(lock) {
        val e = load(c).find(id) ?: return "none"
        val def = Rem.copy(e.def).put("enabled", on)
        // a reminder without a live definition has no machine to settle: truth replacement only
        if (e.live == null) {
            txn(c, { s -> s.replace(e.copy(def = def)) to Unit })
            return "ok"
        }
        // Turning off waits out the lock; checked BEFORE anything commits.
        if (!on) (Core.turnOff(e.st, now()) as? Off.Locked)?.let { return SaveRes.Locked(it.remainingMs) }
        // Passing on as recompute reschedules only when enabling.
        mutate(c, id, on, { s ->
            val ns =
                if (on) Core.enable(s)
                else (Core.turnOff(s, now()) as Off.Ok).state
            ns to Unit
        }) { old, _, _ ->
            if (old != null && old.st.active && !on) cancelCampaign(c, old)
        }
        // the definition's switch follows in the next snapshot
        txn(c, { s ->
            val r = s.find(id)!!
            s.replace(r.copy(def = Rem.copy(r.def).put("enabled", on),
                live = r.live?.let { Rem.copy(it).put("enabled", on) })) to Unit
        })
        arm(c)
        "ok"
    }

    /**
     * The daily alarm. Validated inside the transaction by Core.onDaily; a freshly opened
     * occurrence is announced at once.
     */
    fun onDue(c: Context, rem: String, rev: Int, due: Long) {
        val e = load(c).find(rem)
        val created = mutate(c, rem, true, { s ->
            val ns = Core.onDaily(s, rev, due, now(), e?.let { zoneOf(it) } ?: device())
            (ns ?: s) to (ns != null && ns.active && ns.occ?.id != s.occ?.id)
        })
        arm(c)                                   // the new schedule goes down promptly
        if (created) {
            val fresh = load(c).find(rem)
            // The first rung is announced at once with the current generation rather than waiting
            // for a repeat alarm.
            fresh?.st?.occ?.let { onRepeat(c, rem, it.id, fresh.st.gen) }
        }
    }

    /**
     * The repeat alarm. Advances the ladder, then posts the rung inside the same critical
     * section; the arbiter decides whether this rung may sound at all.
     */
    fun onRepeat(c: Context, rem: String, occId: String, gen: Int, ring: Boolean = true): Unit = synchronized(lock) {
        val nowMs = now()
        val snapAll = load(c)
        val e = snapAll.find(rem) ?: return@synchronized
        // Ring ownership is decided from the snapshot loaded before the mutate. The whole method
        // holds the lock, so that snapshot cannot go stale in between.
        val mayRing = ring && Arbiter.mayRing(Arbiter.owner(snapAll.entries, nowMs), occId, e.snoozeUntil, nowMs)
        mutate<Post?>(c, rem, false, { s ->
            val p = Core.onRepeat(s, occId, gen, nowMs, mayRing)
            (p?.state ?: s) to p
        }) { _, ne, p ->
            if (p != null && ne != null) {
                if (p.post) {
                    Log.i("MomAlarm", "ALERT rem=$rem stage=${p.stage + 1} id=${p.notifId} " +
                        "sinceT0=${nowMs - (p.state.occ?.due ?: 0L)}ms next=${p.nextAt - (p.state.occ?.due ?: 0L)}ms " +
                        "ring=${p.ringMs > 0}")
                    val audible = p.ringMs > 0 && startRing(c, rem, occId, gen, ringMs(ne, p, nowMs))
                    // a ring that failed to start is settled at once
                    if (p.ringMs > 0 && !audible) mutate(c, rem, f = { Core.ringEnded(it, occId, gen) to Unit })
                    mutate(c, rem, f = { s ->
                        Core.deliveryResult(s, p.notifId, if (post(c, ne, p, audible || suppressed(ne, mayRing), !suppressed(ne, mayRing))) "POSTED" else "BLOCKED") to Unit
                    })
                    // the extras get this onset, with its stage
                    ExtrasHook.onStage(c, occId, p.stage + 1)
                }
                // The next rung is scheduled even when this rung did not post. A blocked rung does
                // not stop the ladder.
                if (p.nextAt > 0) scheduleRepeat(c, rem, occId, gen, p.nextAt)
            }
        }
    }

    private fun suppressed(e: Entry, mayRing: Boolean): Boolean =
        !mayRing && e.st.occ?.cfg?.let { it.sound != null } == true

    private fun ringMs(e: Entry, p: Post, t: Long): Long {
        // Continuous sound plays until just past the next rung, at most five minutes.
        val sound = (e.occDef ?: e.live ?: e.def).getJSONObject("sound")
        return if (sound.optString("pattern") == "continuous")
            // For example, with the next rung 120_000 ms after t, this gives min(300_000, 121_500)
            // = 121_500 ms. With no next rung it plays the full 300_000 ms.
            if (p.nextAt > 0) minOf(300_000L, p.nextAt - t + 1_500L) else 300_000L
        else p.ringMs
    }

    /** A posted notification was dismissed. */
    fun onDismissed(c: Context, rem: String, occId: String, notifId: Int) {
        mutate(c, rem, f = { Core.onDismissed(it, occId, notifId, now()) to Unit })
    }

    /** Re-settles every reminder; clockOnly only reconciles the clock. */
    fun resume(c: Context, clockOnly: Boolean) {
        val ringers = ArrayList<Pair<String, String>>()
        for (e in load(c).entries) {
            mutate(c, e.id, true, { s ->
                val ns = if (clockOnly) Core.reconcile(s, now(), zoneOf(e))
                         else Core.resume(s, now(), zoneOf(e))
                // Only a full resume collects READY occurrences to re-announce. Announcing waits
                // until every entry is settled and armed.
                if (!clockOnly && ns.active && ns.ses.state == AlertState.READY) ringers.add(e.id to ns.occ!!.id)
                ns to Unit
            })
        }
        arm(c)
        // occur first, then announce
        for ((rem, occ) in ringers) {
            val e = load(c).find(rem) ?: continue
            // ring=false posts the rung without starting the ring service.
            onRepeat(c, rem, occ, e.st.gen, ring = false)
        }
    }

    // ── campaign surface (AlarmActivity) ──────────────────────────────────────
    fun ack(c: Context, occ: String) {
        val rem = remOf(c, occ) ?: return
        mutate(c, rem, false, { s -> Core.ack(s, occ, now()) to Unit }) { old, new, _ ->
            afterAck(c, occ, old, new)
        }
    }
    fun persist(c: Context, occ: String?, board: String?, snap: String, score: Long, moves: Int) {
        if (occ == null) {
            // free play: no reminder, only the free-play snapshot is kept
            txn(c, { s -> s.copy(free = Free(snap, score, moves)) to Unit })
            return
        }
        val rem = remOf(c, occ) ?: return
        mutate(c, rem, false, { s -> Core.persist(s, occ, board, snap, score, moves, now()) to Unit }) { old, new, _ ->
            afterAck(c, occ, old, new)
        }
    }
    /**
     * Playing is acknowledgement. The instant the state has moved on from ringing, the tone stops.
     */
    private fun afterAck(c: Context, occ: String, old: Entry?, now: Entry?) {
        // The tone stops only on the transition from sound on to sound off, not on every
        // acknowledgement.
        if (old != null && now != null && old.st.ses.soundOn && !now.st.ses.soundOn)
            stopRing(c, occ)
    }
    fun solved(c: Context, occ: String, board: String, tier: Int): Solve {
        val rem = remOf(c, occ) ?: return Solve.REJECTED
        return mutate(c, rem, false, { s ->
            val (res, ns) = Core.solve(s, occ, board, tier, now())
            ns to res
        }) { old, _, r ->
            if (r == Solve.OK && old != null) cancelCampaign(c, old)
        }
    }
    fun emergency(c: Context, occ: String) {
        val rem = remOf(c, occ) ?: return
        mutate(c, rem, false, { s -> Core.emergency(s, occ) to Unit }) { old, new, _ ->
            if (old != null && old.st.active && new?.st?.active != true)
                cancelCampaign(c, old)
        }
    }
    /** Returns true when the loss ENDED it. */
    fun lost(c: Context, occ: String, board: String): Boolean {
        val rem = remOf(c, occ) ?: return false
        return mutate(c, rem, false, { s ->
            val ns = Core.lose(s, occ, board, now())
            // Any change of occurrence, ended or replaced, counts as done.
            ns to (ns.occ != s.occ)
        }) { old, _, done ->
            if (done && old != null) cancelCampaign(c, old)
        }
    }
    /** Returns true when the check-in ended the occurrence; its campaign then ends too. */
    fun checkedIn(c: Context, occ: String): Boolean {
        val rem = remOf(c, occ) ?: return false
        return mutate(c, rem, false, { s ->
            val ns = Core.checkIn(s, occ, now()); ns to (ns.occ != s.occ)
        }) { old, _, done ->
            if (done && old != null) cancelCampaign(c, old)
        }
    }

    /** The player finished the game; returns true when that ended the occurrence. */
    fun gameDone(c: Context, occ: String, board: String, round: String, game: String, rv: Int, outcome: String, fin: JSONObject?): Boolean {
        val rem = remOf(c, occ) ?: return false
        return mutate(c, rem, false, { s ->
            val ns = Core.finishGame(s, occ, board, round, game, rv, outcome, fin, now()); ns to (ns.occ != s.occ)
        }) { old, _, done ->
            if (done && old != null) cancelCampaign(c, old)
        }
    }
    /**
     * Snooze. The ringing stops but the occurrence stays open; returns when the snooze ends,
     * or 0 when it cannot snooze.
     */
    fun snooze(c: Context, occ: String): Long {
        val e = load(c).byOcc(occ) ?: return 0L
        val secs = (e.occDef ?: e.live ?: e.def).optInt("snooze", 0)
        // The result is 0 when no snooze is configured or the occurrence is no longer active.
        if (secs <= 0 || !e.st.active) return 0L
        // The Long multiplication keeps large snooze values from overflowing Int. For example, 300
        // s gives until = now + 300_000 ms.
        val until = now() + secs * 1000L
        // snoozeUntil is part of the stored truth, so it survives process death
        txn(c, { s -> s.replace(s.find(e.id)!!.copy(snoozeUntil = until)) to Unit })
        stopRing(c, occ)
        return until
    }

    // ── ringing (the service EXECUTES the machine's decision) ────
    private fun startRing(c: Context, rem: String, occ: String, gen: Int, ringMs: Long): Boolean {
        // from API 34 the ring service is only started while exact alarms are permitted
        if (Build.VERSION.SDK_INT >= 34 && !canExact(c)) return false
        return try {
            c.startForegroundService(Intent(c, RingService::class.java)
                .putExtra(EXTRA_REM, rem).putExtra(EXTRA_OCC, occ).putExtra("gen", gen).putExtra("ms", ringMs))
            true
        } catch (e: Exception) {
            Log.w("MomAlarm", "ring not started: $e")
            false
        }
    }
    fun stopRing(c: Context, occ: String? = null) {
        // with an occurrence given, stop only when that occurrence owns the ringer
        if (occ != null && RingService.owner?.occ != occ) return
        c.stopService(Intent(c, RingService::class.java))
    }

    fun ringPlan(c: Context, rem: String, occ: String, gen: Int, ms: Long): RingPlan? {
        val e = load(c).find(rem) ?: return null
        val o = e.st.occ ?: return null
        val ses = e.st.ses
        // Any mismatch in occurrence, generation, alert state or sound flag means the request is
        // stale, and nothing plays.
        if (!e.st.active || o.id != occ || ses.occId != occ || ses.generation != gen
            || ses.state != AlertState.ALERTING || !ses.soundOn) return null
        val d = e.occDef ?: e.live ?: e.def
        val snd = d.getJSONObject("sound")
        val stage = Core.stageAt(o, now())
        // A ramp must carry from, to and secs. getInt throws when one is missing.
        val ramp = snd.optJSONObject("ramp")?.let { Triple(it.getInt("from"), it.getInt("to"), it.getInt("secs")) }
        val vib = d.getJSONObject("vibrate")
        val title = d.optString("title").trim()
        val out = OutSpec(
            soundRes = Rem.pickSound(Rem.stageSounds(d), stage, snd.optBoolean("rotate"), ses.attempts),
            loop = snd.optString("pattern") == "continuous",
            volume = snd.optInt("volume", 80),
            ramp = ramp,
            streamBoost = snd.optBoolean("streamBoost"),
            vibe = vib.optString("pattern", "off"),
            vibeStrength = vib.optInt("strength", 100),
            torch = d.optString("torch", "off"),
            speak = if (d.optString("speak") == "title" && title.isNotEmpty()) title else null,
        )
        return RingPlan(out, d.getJSONObject("present").optBoolean("fullScreen"), ms, rem, occ)
    }

    fun ringEnded(c: Context, rem: String, occ: String, gen: Int) {
        // Core.ringEnded checks occurrence and generation, so a stale completion changes nothing
        mutate(c, rem, f = { s -> Core.ringEnded(s, occ, gen) to Unit })
    }

    // ── diagnostics for the self-test ────
    fun recordDiag(c: Context, cap: String, ok: Boolean, detail: String) {
        txn(c, { s -> s.copy(diag = Rem.copy(s.diag).put(cap, JSONObject().put("at", now()).put("ok", ok).put("detail", detail))) to Unit })
    }

    // ── notifications + channels ──────────────────────────────────────────────
    private const val GROUP = "mom-alarm-2048"
    const val LEGACY_REM = "daily"

    fun ensureChannels(c: Context) {
        val m = nm(c)
        m.createNotificationChannel(NotificationChannel(CH_NOTICE, "MOM's: 2048 Reminder alerts",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Escalating reminder alerts until you finish a game"
            enableVibration(false)
        })
        m.createNotificationChannel(NotificationChannel(CH_RING, "MOM's: 2048 Reminder sound",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Shown while the alarm sound plays (the sound itself comes from the alarm session)"
            // The channel stays silent so a posted rung does not add a second tone.
            setSound(null, null)          // RingService plays the tone itself
            enableVibration(false)
        })
    }

    fun openIntent(c: Context, rem: String, occId: String, code: Int, full: Boolean = false, settings: Boolean = false): PendingIntent =
        PendingIntent.getActivity(c, 0,
            Intent(c, AlarmActivity::class.java).setData(Uri.parse(PIds.open(rem, occId, code)))
                .putExtra(EXTRA_REM, rem).putExtra(EXTRA_OCC, occId).putExtra(EXTRA_FULL, full)
                .putExtra(EXTRA_SETTINGS, settings)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Post rung `stage` as a DELTA: only the NEW id, one bundled summary, stale ids
     * cancelled in the same call. Returns false when notifications are blocked — the caller must
     * not record a notification that never shipped.
     */
    private fun post(c: Context, e: Entry, p: Post, quiet: Boolean, fsi: Boolean): Boolean {
        // The method returns before building anything, so the caller records BLOCKED instead of
        // POSTED.
        if (!canNotify(c)) return false
        ensureChannels(c)
        val m = nm(c)
        val occ = e.st.occ!!.id
        val o = e.st.occ
        val ch = if (quiet) CH_RING else CH_NOTICE
        // The stage is clamped to 0..3 so FACES is never indexed out of range; every later rung
        // reuses the fourth face.
        val face = Icon.createWithResource(c, FACES[p.stage.coerceIn(0, 3)])
        val open = openIntent(c, e.id, occ, p.notifId)
        val text = Copy.text(p.stage, o!!.cfg.task)
        val n = Notification.Builder(c, ch)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setLargeIcon(face)
            .setContentTitle(Copy.TITLE)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_ALARM)
            // on a secure lock screen only the neutral public version shows
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(Notification.Builder(c, ch)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setLargeIcon(face)
                .setContentTitle(Copy.TITLE).setContentText(Copy.PUBLIC).build())
            .setGroup(GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setContentIntent(open)
            .setDeleteIntent(PendingIntent.getBroadcast(c, 0,
                Intent(c, AlarmReceiver::class.java).setAction(ACTION_DISMISSED)
                    .setData(Uri.parse(PIds.dismissed(e.id, occ, p.notifId)))
                    .putExtra(EXTRA_REM, e.id).putExtra(EXTRA_OCC, occ).putExtra("nid", p.notifId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(false)
        val od = e.occDef ?: e.live ?: e.def
        if (fsi && od.getJSONObject("present").optBoolean("fullScreen") && canFullScreen(c))
            // The code offsets give each full-screen and action intent its own data URI, so they
            // do not overwrite the content intent.
            n.setFullScreenIntent(openIntent(c, e.id, occ, p.notifId + 300_000, full = true), true)
        // stage is zero-based, as the stage+1 in the log shows, so 3 is the fourth rung.
        if (p.stage >= 3) {           // action buttons ship from rung 4
            n.addAction(Notification.Action.Builder(null, "Play 2048",
                openIntent(c, e.id, occ, p.notifId + 100_000)).build())
            // deep-links straight into the settings screen
            n.addAction(Notification.Action.Builder(null, "Reminder settings",
                openIntent(c, e.id, occ, p.notifId + 200_000, settings = true)).build())
        }
        // Ids are namespaced by slot so reminders' rungs never collide.
        m.notify(PIds.nid(e.slot, p.notifId), n.build())
        // cancel of an absent id is a no-op
        for (cid in p.cancelIds) m.cancel(PIds.nid(e.slot, cid))
        // one bundled summary for the group
        m.notify(SUMMARY_ID, Notification.Builder(c, CH_RING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(Copy.TITLE).setContentText("Reminder still unfinished")
            .setGroup(GROUP).setGroupSummary(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN).setContentIntent(open).build())
        return true
    }

}
