package com.ralteto.blog.start

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ImageMemoryCache
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.SplashActivity
import com.ralteto.blog.stubs.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): the stub hosts of stubs/, then the app under Robolectric as a user runs it.
 * The splash fetches the configs and its timer passes, MainActivity opens, the privacy dialog is
 * agreed (and the update offer put off), then each bottom tab is selected in turn. Every screen's
 * texts are printed and its picture is saved as a PNG in the build folder's start/.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val outDir = File(File(System.getProperty("stubs.dir", "target/stubs")).absoluteFile.parentFile, "start")
    private val shown = linkedMapOf<String, List<String>>()

    @Test
    fun start() {
        val server = StubServer.start()
        println("Stub hosts answer on this machine (${server.dataDir}/hosts); pictures go to $outDir")
        outDir.mkdirs()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("configs and banner") {
            AppConfig.useRemoteUrls && AppConfig.homeDataLoaded && AppConfig.privacyData != null &&
                AppConfig.updateData != null && AppConfig.aboutData != null &&
                ImageMemoryCache.get(SplashActivity.apiUrls[0]) != null
        }
        idle(1500)
        screen("splash", splash)
        // The splash timer (3 s) passes: the splash starts MainActivity and finishes
        idle(1500)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle(500)
        val privacy = ShadowDialog.getLatestDialog()
        screen("privacy", main, privacy)
        privacy.findViewById<View>(R.id.privacyAgreeButton).performClick()
        idle(500)
        val update = ShadowDialog.getLatestDialog()
        if (update !== privacy && update.isShowing) {
            screen("update", main, update)
            update.findViewById<View>(R.id.updateLogButton).performClick()
            idle(500)
        }

        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        for (i in 0 until nav.menu.size()) {
            val item = nav.menu.getItem(i)
            nav.selectedItemId = item.itemId
            idle(2000)
            screen(main.resources.getResourceEntryName(item.itemId), main, label = "${item.title}")
        }

        // What the start is for: the stub hosts' content on screen, not the built-in defaults
        assertTrue(shown["privacy"]!!.containsAll(listOf("欢迎使用 Ralteto 博客", "同意并继续")))
        val home = shown["navigation_home"]!!
        assertTrue(home.containsAll(listOf("新手指南", "物品图鉴", "最新动态", "1.2.1 版本更新说明", "老版本资源包整理完成")))
        assertTrue(shown.values.any { "WebView https://blog.example/posts/" in it })
        assertTrue(shown.values.any { "WebView https://faq.example/help/" in it })
        println("The start ended: ${shown.size} screens, pictures in $outDir")
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) { println("(gave up waiting for $what)"); return }
            Thread.sleep(50)
        }
    }

    /** Prints what the screen shows and saves its picture: the activity, and a dialog over it. */
    private fun screen(name: String, activity: Activity, dialog: Dialog? = null, label: String = "") {
        val texts = mutableListOf<String>()
        collect(activity.window.decorView, texts)
        if (dialog != null) {
            texts += "── dialog ──"
            collect(dialog.window!!.decorView, texts)
        }
        shown[name] = texts
        val file = File(outDir, "%02d-%s.png".format(shown.size, name))
        println("\n== ${shown.size}. $name $label".trimEnd() + " ==")
        texts.forEach { println("  $it") }
        println("  -> ${save(activity, dialog, file)}")
    }

    private fun collect(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is BottomNavigationView -> {
                val titles = (0 until view.menu.size()).map { view.menu.getItem(it) }
                    .joinToString(" | ") { if (it.itemId == view.selectedItemId) "[${it.title}]" else "${it.title}" }
                into += "底部导航: $titles"
                return
            }
            is WebView -> { into += "WebView ${shadowOf(view).lastLoadedUrl}"; return }
            is TextView -> if (view.text.isNotBlank()) into += view.text.toString().replace("\n", " / ")
            is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let { into += "[image ${it.width}x${it.height}]" }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    /** Draws the window (native graphics) and a dialog over it as the device shows it: dimmed behind, at its gravity. */
    private fun save(activity: Activity, dialog: Dialog?, file: File): String {
        val root = activity.window.decorView
        if (root.width == 0) return "(not drawn: the window has no size)"
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val over = dialog?.window?.decorView
        if (over != null && over.width > 0) {
            canvas.drawColor(0x80000000.toInt())
            val bottom = dialog.window!!.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM
            canvas.save()
            canvas.translate((root.width - over.width) / 2f, if (bottom) (root.height - over.height).toFloat() else (root.height - over.height) / 2f)
            over.draw(canvas)
            canvas.restore()
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}
