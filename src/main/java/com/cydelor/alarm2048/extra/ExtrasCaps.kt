/*
 * Reports a state and reason code pair for each optional extra, drawn from device features,
 * permissions, system services and values kept in ExtrasStore. states runs every probe through
 * safe, so a probe that throws yields "error" with the exception's simple class name instead of
 * breaking the whole map. The linked map keeps insertion order, so callers see qr, nfc, motion,
 * widget, tile, overlay, webhook, watch. The tile entry depends only on the tile.added flag, which
 * is written elsewhere.
 */
package com.cydelor.alarm2048.extra

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.nfc.NfcAdapter

internal object ExtrasCaps {
    fun states(c: Context): Map<String, Pair<String, String>> = linkedMapOf(
        "qr" to safe { qr(c) },
        "nfc" to safe { nfc(c) },
        "motion" to safe { motion(c) },
        "widget" to safe { widget(c) },
        "tile" to safe { if (ExtrasStore.flag(c, "tile.added")) "active" to "tile_added" else "disconnected" to "tile_not_added" },
        "overlay" to safe { overlay(c) },
        "webhook" to safe { webhook(c) },
        "watch" to safe { watch(c) },
    )

    /**
     * Catching Throwable rather than Exception means errors thrown inside a probe still become a
     * state pair.
     */
    private fun safe(f: () -> Pair<String, String>): Pair<String, String> =
        try { f() } catch (e: Throwable) { "error" to e.javaClass.simpleName }

    private fun has(c: Context, f: String) = c.packageManager.hasSystemFeature(f)

    fun qr(c: Context): Pair<String, String> = when {
        !has(c, PackageManager.FEATURE_CAMERA_ANY) -> "unsupported" to "no_camera"
        c.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ->
            "permission" to "camera_not_granted"
        else -> "foreground" to "scan_screen_only"
    }

    fun nfc(c: Context): Pair<String, String> {
        // getDefaultAdapter is only called on devices that declare NFC, and a null adapter on
        // either path reports unsupported.
        val a = if (has(c, PackageManager.FEATURE_NFC)) NfcAdapter.getDefaultAdapter(c) else null
        return if (a == null) "unsupported" to "no_nfc"
        else if (!a.isEnabled) "disconnected" to "nfc_off"
        else "foreground" to "reader_screen_only"
    }

    fun motion(c: Context): Pair<String, String> {
        val s = c.getSystemService(SensorManager::class.java)?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        return if (s == null) "unsupported" to "no_accelerometer" else "foreground" to "motion_screen_only"
    }

    fun widget(c: Context): Pair<String, String> {
        val n = AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, ExtraWidget::class.java)).size
        return if (n > 0) "active" to "widget_added" else "disconnected" to "widget_not_added"
    }

    /**
     * The grant check comes first, so a missing grant reports permission even when enabled would
     * return true.
     */
    fun overlay(c: Context): Pair<String, String> = when {
        !ExtraOverlay.granted(c) -> "permission" to "overlay_not_granted"
        ExtraOverlay.enabled(c) -> "active" to "overlay_enabled"
        else -> "available" to "overlay_granted_off"
    }

    fun webhook(c: Context): Pair<String, String> {
        if (ExtraWebhook.config(c) == null) return "disconnected" to "no_url"
        // With a URL set but no stored last result, the webhook counts as configured but not yet
        // sent.
        val l = ExtraWebhook.last(c) ?: return "available" to "configured_unsent"
        // Only a stored result starting with ok maps to active; any other text maps to error, and
        // the raw text becomes the reason.
        return (if (l.startsWith("ok")) "active" else "error") to l
    }

    // NB: only detects the Wear app; pairing is unverifiable from the phone here.
    // Never claim "connected" — report presence only.
    fun watch(c: Context): Pair<String, String> {
        // getPackageInfo throws when the package is missing, so any exception counts as not
        // installed.
        val has = try { c.packageManager.getPackageInfo("com.google.android.wearable.app", 0); true }
            catch (e: Exception) { false }
        return if (has) "available" to "wear_app_present_pairing_unverified"
        else "disconnected" to "no_wear_app"
    }
}
