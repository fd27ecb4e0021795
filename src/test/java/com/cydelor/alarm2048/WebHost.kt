package com.cydelor.alarm2048

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's part that Robolectric lacks: a WebView that supports message listeners. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = true
    }
}

/** Keeps the page's message listener, so messages reach Bridge exactly as from the page. */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        var listener: WebViewCompat.WebMessageListener? = null
        var view: WebView? = null

        @JvmStatic @Implementation
        fun addWebMessageListener(web: WebView, name: String, origins: Set<String>, l: WebViewCompat.WebMessageListener) {
            view = web; listener = l
        }

        /** Sends [msg] as the page's main frame would; returns what the listener posts back. */
        fun send(msg: String, replies: MutableList<String> = ArrayList()): MutableList<String> {
            val proxy = object : JavaScriptReplyProxy() {
                override fun postMessage(m: String) { replies.add(m) }
                override fun postMessage(m: ByteArray) {}
            }
            listener!!.onPostMessage(view!!, WebMessageCompat(msg), Uri.parse("https://appassets.androidplatform.net"), true, proxy)
            return replies
        }
    }
}
