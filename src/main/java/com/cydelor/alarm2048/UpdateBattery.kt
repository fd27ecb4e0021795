/*
 * Draws a fixed-size card with a title, a battery-shaped progress bar and a status line for update
 * progress. show sets the percent and leaves any error state. fail switches to a taller error card
 * that hides itself when tapped. hide just sets GONE. onDraw reads only pct and err, so every
 * state change ends with invalidate().
 */
package com.cydelor.alarm2048

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View

/** A "battery" progress widget shown during a self-update.
 *  View.GONE until show() is called; fail() shows an error state until hidden. */
class UpdateBattery(ctx: Context) : View(ctx) {
  private val d = resources.displayMetrics.density
  private val p = Paint(Paint.ANTI_ALIAS_FLAG)
  private val clip = Path()
  private var pct = 0
  private var err: String? = null
  var title = "Updating MOM's: 2048 Reminder"

  init { visibility = GONE }

  fun show(percent: Int) {
    // Leaving the error state shrinks the card from 172 to 150 dp, so a new layout pass is needed.
    val wasError = err != null; err = null
    // Out-of-range input is clamped: 130 becomes 100 and -5 becomes 0.
    pct = percent.coerceIn(0, 100)
    setOnClickListener(null); isClickable = false
    contentDescription = "$title $pct%"
    visibility = VISIBLE
    if (wasError) requestLayout()
    invalidate()
  }

  fun fail(message: String) {
    err = message
    pct = 0
    contentDescription = "$message. Tap to close."
    // The click listener makes the error card dismissible. show() removes it again.
    setOnClickListener { hide() }
    visibility = VISIBLE
    requestLayout()
    invalidate()
  }

  fun hide() { visibility = GONE }

  /**
   * The size ignores the parent's constraints. At density 2 it is 560×300 px, or 560×344 in the
   * error state.
   */
  override fun onMeasure(w: Int, h: Int) =
    setMeasuredDimension((280 * d).toInt(), ((if (err != null) 172 else 150) * d).toInt())

  override fun onDraw(c: Canvas) {
    val W = width.toFloat(); val H = height.toFloat()
    val cream = 0xfffff9e6.toInt(); val red = 0xffff4b4b.toInt()
    val accent = if (err != null) red else cream
    p.clearShadowLayer()
    p.style = Paint.Style.FILL; p.color = 0xff171329.toInt()
    c.drawRoundRect(0f, 0f, W, H, 18 * d, 18 * d, p)                      // card body
    p.style = Paint.Style.STROKE; p.strokeWidth = 2 * d; p.color = 0xfff4c94e.toInt()
    c.drawRoundRect(d, d, W - d, H - d, 17 * d, 17 * d, p)                // card border
    p.style = Paint.Style.FILL; p.color = cream
    p.textAlign = Paint.Align.CENTER; p.typeface = Typeface.DEFAULT_BOLD
    p.textSize = 13 * d
    c.drawText(title, W / 2, 30 * d, p)
    val bw = 132 * d; val bh = 60 * d
    // The 7 dp terminal nub is counted in, so the body plus nub is centred: bx = (W − 139 dp) / 2.
    val bx = (W - bw - 7 * d) / 2; val by = 46 * d
    p.color = 0xff0d0a1a.toInt()                                          // battery interior
    c.drawRoundRect(bx, by, bx + bw, by + bh, 14 * d, 14 * d, p)
    // Clipping to the inner rounded rect gives the square fill rounded ends. restore() removes the
    // clip before the outline is drawn.
    c.save(); clip.reset()
    clip.addRoundRect(bx + 4 * d, by + 4 * d, bx + bw - 4 * d, by + bh - 4 * d, 10 * d, 10 * d, Path.Direction.CW)
    c.clipPath(clip)
    // The hue runs from red to green: 0% gives 0°, 50% gives 60° and 100% gives 120°.
    p.color = Color.HSVToColor(floatArrayOf(pct * 1.2f, 0.82f, 0.93f))    // hue 0 -> 120 deg as percent grows
    // The fill width scales with the percent, so 50% fills 66 dp of the 132 dp body.
    c.drawRect(bx, by, bx + bw * pct / 100f, by + bh, p)
    c.restore()
    p.style = Paint.Style.STROKE; p.strokeWidth = 4f * d; p.color = accent
    c.drawRoundRect(bx + 2 * d, by + 2 * d, bx + bw - 2 * d, by + bh - 2 * d, 12 * d, 12 * d, p)
    p.style = Paint.Style.FILL
    // The terminal nub takes the accent colour, so it turns red along with the outline on error.
    c.drawRoundRect(bx + bw - 1 * d, by + 18 * d, bx + bw + 7 * d, by + 42 * d, 5 * d, 5 * d, p)
    if (err == null) {                                                    // percent, dark over the bar
      p.textSize = 26 * d; p.color = 0xff171329.toInt()
      p.setShadowLayer(6 * d, 0f, 0f, cream)
      c.drawText("$pct%", bx + bw / 2, by + bh / 2 + 9 * d, p)
      p.clearShadowLayer()
    }
    p.typeface = Typeface.DEFAULT; p.textSize = 12 * d; p.color = cream
    // The error text takes priority; 100% without an error shows the installing message.
    val sub = when { err != null -> "Update failed"; pct >= 100 -> "Installing…"; else -> "Downloading the new version…" }
    c.drawText(sub, W / 2, by + bh + 26 * d, p)
    if (err != null) { p.color = 0xffff8a8a.toInt(); c.drawText("Tap to close", W / 2, by + bh + 46 * d, p) }
  }
}
