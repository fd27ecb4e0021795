/*
 * A stand-in host, not part of the app: the WebView's other side for `mvn -B test -Pstart`
 * (see StartApp.kt and the README). A browser on http://127.0.0.1:PORT/assets/web/index.html
 * plays the page: the server answers asset requests through the activity's own WebViewClient
 * (its WebViewAssetLoader), injects a MomAlarmNative object into the page's <head>, passes the
 * page's postMessage calls to the activity's listener and sends replies and evaluateJavascript
 * calls back as Server-Sent Events.
 */
package com.cydelor.alarm2048

import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The WebView's evaluateJavascript, registered only for the start run: the script goes to the open pages. */
@Implements(WebView::class)
class StartWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        StartPage.eval(script ?: "", callback)
    }
}

object StartPage {
    /** Work for the Robolectric main thread, run by StartApp's loop. */
    val main = LinkedBlockingQueue<() -> Unit>()
    private val pages = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()
    private val calls = ConcurrentHashMap<Int, ValueCallback<String>>()
    private val seq = AtomicInteger()

    /** In the page's <head>: MomAlarmNative posts in order to /post and hears /events. */
    private const val SCRIPT = """<script>(()=>{const sid=Math.random().toString(36).slice(2);let q=Promise.resolve();
const N=window.MomAlarmNative={onmessage:null,postMessage(t){q=q.then(()=>fetch('/post?sid='+sid,{method:'POST',body:String(t)})).catch(()=>{});}};
new EventSource('/events?sid='+sid).onmessage=e=>{const m=JSON.parse(e.data);
if('msg' in m){if(N.onmessage)N.onmessage({data:m.msg});return;}
let r=null;try{r=(0,eval)(m.js);}catch(x){console.error(x);}
if(m.cb)fetch('/result?cb='+m.cb,{method:'POST',body:JSON.stringify(r)??'null'});};
addEventListener('keydown',e=>{if(e.key==='Escape')fetch('/back',{method:'POST'});});})();</script>"""

    /** Serves on 127.0.0.1:[port]; on the main thread [asset] answers a path with type and bytes, [post] takes a page message. */
    fun start(port: Int, asset: (String) -> Pair<String, ByteArray>?, post: (String, MutableList<String>) -> Unit, back: () -> Unit,
              cmd: (String) -> Unit) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
        s.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.createContext("/assets/") { x -> x.serve {
            val f = CompletableFuture<Pair<String, ByteArray>?>()
            main += { f.complete(try { asset(x.requestURI.path) } catch (e: Exception) { e.printStackTrace(); null }) }
            val r = f.get(10, TimeUnit.SECONDS)
            if (r == null) x.sendResponseHeaders(404, -1)
            else {
                val body = if (r.first != "text/html") r.second
                    else String(r.second).replaceFirst("<head>", "<head>$SCRIPT").toByteArray()
                x.responseHeaders.add("Content-Type", r.first); x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.write(body)
            }
        } }
        s.createContext("/post") { x -> x.serve {
            val sid = sid(x); val text = body(x); x.sendResponseHeaders(204, -1)
            main += { StartApp.say("page → listener", text); post(text, Replies(sid)) }
        } }
        s.createContext("/result") { x -> x.serve {
            val n = x.requestURI.query.substringAfter("cb=").toInt(); val r = body(x); x.sendResponseHeaders(204, -1)
            main += { calls.remove(n)?.let { StartApp.say("WebView", "evaluateJavascript result $r"); it.onReceiveValue(r) } }
        } }
        s.createContext("/back") { x -> x.serve { x.sendResponseHeaders(204, -1); main += back } }
        // Typed commands, one a line (StartDevice); the reply is what they printed.
        s.createContext("/cmd") { x -> x.serve {
            val f = CompletableFuture<String>()
            main += { StartApp.heard = StringBuilder()
                try { body(x).lines().filter { it.isNotBlank() }.forEach(cmd) } finally { f.complete(StartApp.heard.toString()); StartApp.heard = null } }
            val r = f.get(10, TimeUnit.SECONDS).toByteArray()
            x.sendResponseHeaders(200, r.size.toLong()); x.responseBody.write(r)
        } }
        s.createContext("/events") { x ->
            val sid = sid(x); val q = pages.getOrPut(sid) { LinkedBlockingQueue() }
            x.responseHeaders.add("Content-Type", "text/event-stream"); x.responseHeaders.add("Cache-Control", "no-cache")
            x.sendResponseHeaders(200, 0)
            try { x.responseBody.use { o -> while (true) {
                val e = q.poll(15, TimeUnit.SECONDS)
                o.write((if (e == null) ":\n\n" else "data: $e\n\n").toByteArray()); o.flush()
            } } } catch (e: IOException) { pages.remove(sid, q); x.close() }
        }
        s.start()
        StartApp.say("WebView", "serving src/main/assets/web on http://127.0.0.1:$port/assets/web/index.html; " +
            "commands: POST lines to http://127.0.0.1:$port/cmd (`help` lists them)")
    }

    /** The listener's replies to one page, later ones (importFile, exportFile) included. */
    class Replies(private val sid: String) : ArrayList<String>() {
        override fun add(element: String): Boolean {
            StartApp.say("listener → page", element)
            pages.getOrPut(sid) { LinkedBlockingQueue() } += JSONObject().put("msg", element).toString()
            return true
        }
    }

    fun eval(js: String, cb: ValueCallback<String>?) {
        val n = if (cb == null) 0 else seq.incrementAndGet().also { calls[it] = cb }
        StartApp.say("WebView", "evaluateJavascript $js" + if (pages.isEmpty()) " (no page open)" else "")
        val e = JSONObject().put("js", js).put("cb", n).toString()
        pages.values.forEach { it += e }
    }

    private fun sid(x: HttpExchange) = x.requestURI.query?.substringAfter("sid=") ?: ""
    private fun body(x: HttpExchange) = x.requestBody.readBytes().toString(Charsets.UTF_8)
    private fun HttpExchange.serve(f: () -> Unit) = try { f() } catch (e: Exception) { e.printStackTrace() } finally { close() }
}
