/*
 * Robolectric tests that drive real downloads against an in-process JDK HttpServer on a free
 * loopback port. Each download runs from WebView's download callback through the confirm dialog,
 * the engine's partial file and the list page to the finished file. The server logs each request's
 * headers and fails /broken.bin while failuresLeft lasts. It answers HEAD with the length, honours
 * Range unless the path holds norange, and holds /slow paths at half until gate opens. waitFor
 * idles the main looper and sleeps until a condition holds, because downloads run on other
 * threads.
 */
package com.ralteto.blog.downloads

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.WebViewFragment
import com.ralteto.blog.downloader.DownloadAdapter
import com.ralteto.blog.downloader.DownloadFragment
import com.ralteto.blog.downloader.DownloadManager
import com.ralteto.blog.downloader.DownloadService
import com.ralteto.blog.downloader.DownloadStatus
import com.ralteto.blog.downloader.DownloadTask
import com.ralteto.blog.downloader.DownloadViewHolder
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A web tab's download, from WebView's download listener through the confirm dialog to the file on
 * disk and the download page, against a JDK HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * 64 KiB of a varying pattern, so a misplaced or doubled range shows up as a byte mismatch.
     */
    private val body = ByteArray(64 * 1024) { (it * 31 % 251).toByte() }
    private val half = body.size / 2
    /** Request headers seen by the server, in order. */
    private val requests = CopyOnWriteArrayList<Map<String, String>>()
    /** /slow*.bin sends half of the body, then waits for this before the rest. */
    private val gate = CountDownLatch(1)
    /**
     * Decremented on server threads, hence volatile. One 503 makes the first attempt fail and the
     * retry succeed.
     */
    @Volatile private var failuresLeft = 1
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets two slow downloads block on gate while other requests are still
        // served.
        server.executor = Executors.newCachedThreadPool()
        // Header keys keep the JDK's normalised form with the first letter upper case, so lookups
        // use Cookie, Referer and Range. Only each header's first value is kept, and the path is
        // stored under the key path.
        server.createContext("/") { ex ->
            requests += ex.requestHeaders.mapValues { it.value.first() } + ("path" to ex.requestURI.path)
            val path = ex.requestURI.path
            if (path == "/broken.bin" && failuresLeft-- > 0) {
                // A length of -1 sends headers with no body.
                ex.sendResponseHeaders(503, -1); ex.close(); return@createContext
            }
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders["Content-Length"] = body.size.toString()
                ex.sendResponseHeaders(200, -1); ex.close(); return@createContext
            }
            // a path with "norange" is served by a server that ignores Range: always the whole body
            val range = ex.requestHeaders.getFirst("Range")?.takeUnless { "norange" in path }
            // Range bytes=32768- gives from = 32768; no header, or a norange path, gives 0 and a
            // full reply.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from > 0) ex.responseHeaders["Content-Range"] = "bytes $from-${body.size - 1}/${body.size}"
            // With from > 0 the reply is 206 with Content-Range bytes 32768-65535/65536 and a
            // length of 32768.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            try {
                ex.responseBody.use { out ->
                    var at = from
                    // Only a fresh request to a slow path stalls; a resumed one sends its range
                    // without waiting.
                    if (path.startsWith("/slow") && from == 0) {
                        out.write(body, 0, half); out.flush(); at = half
                        // Waits at most 20 s, so a test that never opens gate still finishes.
                        gate.await(20, TimeUnit.SECONDS)
                    }
                    out.write(body, at, body.size - at)
                }
            } catch (_: IOException) { // the client went away (pause / cancel)
            }
        }
        server.start()
        // The manager is a process singleton: each test starts with a fresh one for its own app.
        DownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppConfig.useRemoteUrls = false
        AppConfig.blockList = null
        AppConfig.offlineMode = true
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_agreed", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun tearDown() {
        // Opening gate first releases any handler still blocked, so stop(0) leaves no thread
        // waiting.
        gate.countDown()
        server.stop(0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun waitFor(what: String, cond: () -> Boolean) {
        // 300 polls with 20 ms sleeps, so at least 6 s of wall time pass before timing out.
        repeat(300) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The blog tab's WebView reports a download, as a page link that it can't show does. */
    private fun webDownload(link: String, mime: String, length: Long, disposition: String? = null) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_blog
        idle()
        val tab = activity.fragmentCache[R.id.navigation_blog] as WebViewFragment
        // Calls the listener that the blog tab's WebView registered, with onDownloadStart's
        // arguments in order: URL, user agent, content disposition, MIME type and length.
        shadowOf(tab.webView).downloadListener.onDownloadStart(link, "UA", disposition, mime, length)
        idle()
    }

    private fun confirm() {
        // cardDetail1 is the dialog's confirm card, which starts the task.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cardDetail1).performClick()
        idle()
    }

    private fun page() = activity.supportFragmentManager.findFragmentByTag("DownloadPage") as DownloadFragment
    private fun tasks(): List<DownloadTask> = (page().recyclerView.adapter as DownloadAdapter).currentList
    private fun task() = tasks().single()
    private fun row(position: Int = 0): DownloadViewHolder {
        val rv = page().recyclerView
        // A RecyclerView creates no view holders until it is measured and laid out, so it is laid
        // out at 1080×1920 before a position is looked up.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(position) as DownloadViewHolder
    }
    /**
     * The engine writes to name.downloading in its download directory, and that file is gone once
     * the download completes.
     */
    private fun partial(name: String) = File(DownloadManager.getInstance(activity).engine.getDownloadDir(), "$name.downloading")

    /** Starts /[name] (a slow path) and waits until its first half is in the engine's temp file. */
    private fun startSlow(name: String = "slow.bin") {
        webDownload(url("/$name"), "application/octet-stream", body.size.toLong())
        confirm()
        // half is 32768 bytes, so the wait ends once the server has stalled at gate and the client
        // has written everything it received.
        waitFor("half of $name") { partial(name).length() == half.toLong() }
    }

    @Test
    fun webViewDownloadIsConfirmedSavedAndShownCompleted() {
        // A cookie for the server's origin must travel with the download request.
        CookieManager.getInstance().setCookie(url("/"), "sid=42")
        // A length of 0 leaves the size unknown, so the dialog fills it from a HEAD request.
        webDownload(url("/files/report.bin"), "application/octet-stream", 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("report.bin", dialog.findViewById<TextView>(R.id.dialogMessage).text.toString())
        assertEquals("BIN", dialog.findViewById<TextView>(R.id.txtFileType).text.toString())
        // the size comes from a HEAD request (DownloadWorker)
        waitFor("size from HEAD") { dialog.findViewById<TextView>(R.id.txtFileSize).text.toString() == "64 KB" }
        confirm()

        waitFor("download completed") { tasks().singleOrNull()?.status == DownloadStatus.COMPLETED }
        val file = File(task().filePath)
        assertEquals("report.bin", file.name)
        assertArrayEquals(body, file.readBytes())
        assertFalse(partial("report.bin").exists())
        // The last request for the path is the GET, since the HEAD for it came earlier.
        val get = requests.last { it["path"] == "/files/report.bin" }
        assertEquals("sid=42", get["Cookie"])
        assertTrue(get.containsKey("Referer"))
        assertEquals("下载完成", row().pathText.text.toString())
        // the foreground notification names the file
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The service is built from the intent the app started and given a start command, so it
        // posts its foreground notification.
        val service = Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("正在下载 report.bin", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        // open hands the file on through the FileProvider
        row().openButton.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.ralteto.blog.fileprovider", view.data!!.authority)
        val history = RuntimeEnvironment.getApplication().getSharedPreferences("download_history", Context.MODE_PRIVATE)
        // History is saved asynchronously, so the test waits for the COMPLETED status to appear in
        // the stored text.
        waitFor("history saved") { history.getString("history", "")!!.contains("\"COMPLETED\"") }
    }

    @Test
    fun pausedDownloadResumesWithRangeRequest() {
        startSlow()
        row().pauseButton.performClick()
        waitFor("paused") { task().status == DownloadStatus.PAUSED }
        gate.countDown()
        row().resumeButton.performClick()
        waitFor("resumed download completed") { task().status == DownloadStatus.COMPLETED }
        // The resume request asks for bytes from 32768, where the paused file ended.
        assertEquals("bytes=$half-", requests.last()["Range"])
        assertArrayEquals(body, File(task().filePath).readBytes())
    }

    @Test
    fun resumeFromAServerThatIgnoresRangeStartsTheFileOver() {
        // On a norange path the server answers the resume with 200 and the whole body. The saved
        // file must still equal the body, not the old half plus a full copy.
        startSlow("slow-norange.bin")
        row().pauseButton.performClick()
        waitFor("paused") { task().status == DownloadStatus.PAUSED }
        gate.countDown()
        row().resumeButton.performClick()
        waitFor("resumed download completed") { task().status == DownloadStatus.COMPLETED }
        assertArrayEquals(body, File(task().filePath).readBytes())
    }

    @Test
    fun serviceLeavesTheForegroundOnlyWhenNoDownloadRuns() {
        startSlow("slow.bin")
        startSlow("slow-2.bin")
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = shadowOf(Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1).get())
        row(0).pauseButton.performClick()
        waitFor("one paused") { tasks()[0].status == DownloadStatus.PAUSED }
        // While one download still runs, the service stays in the foreground; it leaves only after
        // the second pause.
        assertFalse(service.isForegroundStopped)
        row(1).pauseButton.performClick()
        waitFor("both paused") { tasks()[1].status == DownloadStatus.PAUSED }
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun restartKeepsOldFilesOfRestoredTasks() {
        webDownload(url("/files/year_report.bin"), "application/octet-stream", 0)
        confirm()
        waitFor("download completed") { tasks().singleOrNull()?.status == DownloadStatus.COMPLETED }
        startSlow("slow_part.bin")
        row().pauseButton.performClick()
        val history = RuntimeEnvironment.getApplication().getSharedPreferences("download_history", Context.MODE_PRIVATE)
        waitFor("history saved") { history.getString("history", "")!!.contains("\"PAUSED\"") }
        val files = listOf(File(tasks().first { it.status == DownloadStatus.COMPLETED }.filePath), partial("slow_part.bin"))
        // Files aged two hours must survive a manager restart while restored tasks still refer to
        // them.
        files.forEach { it.setLastModified(System.currentTimeMillis() - 2 * 3600_000L) }
        // Dropping the singleton makes getInstance rebuild the manager from the saved history.
        DownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals(2, DownloadManager.getInstance(activity).tasks.size)
        assertTrue(files.all { it.isFile })
    }

    @Test
    fun quotedServerFileNameKeepsItsSpaces() {
        // A quoted filename in Content-Disposition wins over the URL path, spaces included.
        webDownload(url("/files/get?id=3"), "application/octet-stream", 0, "attachment; filename=\"year report.bin\"")
        confirm()
        waitFor("download completed") { tasks().singleOrNull()?.status == DownloadStatus.COMPLETED }
        assertEquals("year report.bin", File(task().filePath).name)
    }

    @Test
    fun cancelStopsAndRemovesThePartialFile() {
        startSlow()
        row().cancelButton.performClick()
        waitFor("cancelled") { task().status == DownloadStatus.CANCELLED }
        assertFalse(partial("slow.bin").exists())
        // on a cancelled row the cancel button clears the record
        row().cancelButton.performClick()
        waitFor("row removed") { tasks().isEmpty() }
    }

    @Test
    fun deleteRemovesTaskAndPartialFile() {
        startSlow()
        row().deleteButton.performClick()
        waitFor("row removed") { tasks().isEmpty() }
        assertFalse(partial("slow.bin").exists())
        assertTrue(DownloadManager.getInstance(activity).tasks.isEmpty())
    }

    @Test
    fun serverErrorFailsWithItsCodeAndRetryCompletes() {
        webDownload(url("/broken.bin"), "application/octet-stream", body.size.toLong())
        confirm()
        waitFor("failure") { tasks().singleOrNull()?.status == DownloadStatus.FAILED }
        // The error text is the status code, and the row's time line shows it too.
        assertEquals("HTTP 503", task().error)
        assertEquals("HTTP 503", row().timeText.text.toString())
        row().retryButton.performClick()
        waitFor("retried download completed") { task().status == DownloadStatus.COMPLETED }
        assertArrayEquals(body, File(task().filePath).readBytes())
    }

    @Test
    fun dataUrlIsSavedAsTimestampedImage() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        webDownload("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "image/png", 0)
        confirm()
        waitFor("data url saved") { tasks().singleOrNull()?.status == DownloadStatus.COMPLETED }
        val file = File(task().filePath)
        // The name is image_ plus digits with the png extension, and the file holds the decoded
        // bytes.
        assertTrue(file.name, Regex("image_\\d+\\.png").matches(file.name))
        assertArrayEquals(png, file.readBytes())
    }
}
