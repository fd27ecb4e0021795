package com.cydelor.alarm2048

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * The one sound factory: every caller gets the same attributes, resource resolution and fallback.
 */
object Sounds {
    /**
     * USAGE_ALARM plays the sound as an alarm rather than as media.
     */
    val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()

    /** Resolve + open one sound (loop or not), falling back to the air horn; any failure
     *  (missing raw/corrupt) → null. */
    fun open(c: Context, id: String?, loop: Boolean): MediaPlayer? {
        // distinct() stops the air horn being tried twice when id already names it. A null id goes
        // straight to the fallback.
        for (name in listOfNotNull(id, Cfg.FALLBACK_SOUND).distinct()) {
            val res = c.resources.getIdentifier(name, "raw", c.packageName)
            // getIdentifier returns 0 when no raw resource has that name, so move on to the next
            // candidate.
            if (res == 0) continue
            var mp: MediaPlayer? = null
            try {
                mp = MediaPlayer(); mp.setAudioAttributes(attrs)
                // use closes the descriptor once setDataSource returns.
                c.resources.openRawResourceFd(res).use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                mp.isLooping = loop; mp.prepare(); return mp
            } catch (e: Exception) { mp?.release(); Log.w("MomAlarm", "sound $name unusable: $e") }
        }
        return null                                                           // no usable sound
    }
}
