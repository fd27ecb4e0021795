package com.cydelor.alarm2048.extra

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView

/**
 * NFC tag challenge. While this activity is in the foreground it enables reader mode, so the
 * tap is consumed here. It hashes the tag UID plus the raw NDEF record payloads (never parsed)
 * and submits that hash as the proof.
 */
class ExtraNfcActivity : Activity(), NfcAdapter.ReaderCallback {
    private var nfc: NfcAdapter? = null
    private lateinit var status: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val enroll = intent.getStringExtra("occId") == null
        val (root, text) = ExtraProof.layout(
            this, if (enroll) "Tap the tag to enroll" else "Tap the tag to check in",
        )
        status = text
        setContentView(root)
        // An exception here is treated the same as having no NFC adapter.
        nfc = runCatching { NfcAdapter.getDefaultAdapter(this) }.getOrNull()
        status.text = when {
            nfc == null -> "NFC isn't available on this phone"
            nfc?.isEnabled != true -> "NFC is off. Turn it on in system settings."
            else -> "Hold the tag to the back of the phone"
        }
    }

    override fun onResume() {
        super.onResume()
        // A failure here leaves the screen without reader mode instead of crashing it.
        runCatching {
            nfc?.takeIf { it.isEnabled }?.enableReaderMode(
                this, this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null,
            )
        }
    }

    override fun onPause() {
        runCatching { nfc?.disableReaderMode(this) }
        super.onPause()
    }

    /**
     * Reader mode calls this off the main thread, hence the runOnUiThread below.
     */
    override fun onTagDiscovered(tag: Tag) {
        // Each UID byte becomes two lowercase hex digits, negative bytes included. For example,
        // bytes 0x04 and 0xA1 give "04a1".
        val uid = tag.id.joinToString("") { "%02x".format(it) }
        val ndef = runCatching {
            // This reads only the cached message and does no further tag I/O. ISO-8859-1 maps
            // every byte to one char, so any payload bytes survive. Records are joined with "|".
            Ndef.get(tag)?.cachedNdefMessage?.records
                ?.joinToString("|") { String(it.payload, Charsets.ISO_8859_1) } ?: ""
        }.getOrDefault("")  // A failed read just leaves the NDEF part empty
        val (msg, done) = ExtraProof.submit(this, "nfc", Enroll.nfc(uid, ndef))
        runOnUiThread {
            status.text = msg
            if (done) status.postDelayed({ finish() }, 800)
        }
    }
}
