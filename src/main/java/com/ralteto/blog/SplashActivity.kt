/*
 * Shows a splash screen whose title and subtitle fade in one after the other, while background
 * work starts: a background bitmap download stored in ImageMemoryCache, a LaunchRecordTask thread,
 * and eight OkHttp config downloads whose bodies go to the matching AppConfig loaders. Two
 * SplashRunnable tasks are posted on a main-looper handler, at 3 and 8 seconds. skipToMain shares
 * the resumed flag with onResume and onPause, so a request to leave while the activity is paused
 * is held until the next onResume. Every network callback runs on OkHttp's threads and closes its
 * own response.
 */
package com.ralteto.blog

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SplashActivity : BaseActivity() {
    /**
     * True while the activity is in the foreground; skipToMain also sets it while paused, to mark
     * a pending exit that onResume then acts on.
     */
    var resumed = false
    /**
     * Bound to the main looper, so posted runnables run on the UI thread; skipToMain and onDestroy
     * clear everything queued on it.
     */
    val handler = Handler(Looper.getMainLooper())

    companion object {
        // Only the first entry is read, both as the background image URL and as its
        // ImageMemoryCache key.
        val apiUrls = arrayOf("https://images.example/other/tuapi_2/")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val tvTitle = findViewById<TextView>(R.id.splash_title)
        val tvSubtitle = findViewById<TextView>(R.id.splash_subtitle)

        tvTitle.visibility = View.VISIBLE
        tvSubtitle.visibility = View.VISIBLE

        // Alpha is zeroed before animating so each fade starts from fully transparent.
        tvTitle.alpha = 0f
        tvSubtitle.alpha = 0f

        // The subtitle's 700 ms fade and 40 px upward shift start in the title's end action, so
        // the two-step sequence takes about 1.4 s.
        tvTitle.animate().alpha(1f).translationYBy(-40f).setDuration(700)
            .withEndAction { tvSubtitle.animate().alpha(1f).translationYBy(-40f).setDuration(700).start() }
            .start()

        // Client for the background image: 5 s to connect, 10 s for reads and writes.
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

        val bgUrl = apiUrls[0]

        // The request header max-age=86400 accepts a cached response up to one day (86400 s) old.
        val bgRequest = Request.Builder()
            .url(bgUrl)
            .header("Cache-Control", "max-age=86400")
            .get()
            .build()

        client.newCall(bgRequest).enqueue(object : Callback {
            // A failed image download is ignored; nothing is cached and the splash carries on
            // unchanged.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val inputStream: InputStream? = response.body?.byteStream()
                    // decodeStream returns null for a null stream or undecodable data, which the
                    // check below turns into a no-op.
                    val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)
                    if (bitmap != null) {
                        ImageMemoryCache.put(bgUrl, bitmap)
                    }
                }
                // Closed whether or not the status was successful, releasing the connection back
                // to the client.
                response.close()
            }
        })

        // Runs LaunchRecordTask on its own thread with this activity as its argument; onCreate
        // does not wait for it.
        Thread(com.ralteto.blog.launcher.LaunchRecordTask(this)).start()

        // Shared by all eight config requests: 5 s connect timeout, 8 s read and write timeouts.
        val configClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()

        // Download remote JSON configs asynchronously; each finished request bumps the counter
        val configCounter = AtomicInteger(0)

        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/config.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Each callback, on failure or in the response's finally block, increments the
                // counter once, so it reaches 8 only after all eight requests have finished.
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-success status or a null body skips loading, and any exception from
                    // reading the body or from AppConfig.loadConfig is swallowed.
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadConfig(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/home_cards.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cards didn't load at all — lock default fallbacks
                AppConfig.homeCardsFailed = true
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                // Unlike the other configs, every path that does not finish loadHomeCards sets
                // AppConfig.homeCardsFailed: a non-success status, a null body, or an exception,
                // including one thrown by loadHomeCards itself.
                try {
                    if (response.isSuccessful) {
                        val rawBody = response.body?.string()
                        if (rawBody != null) {
                            AppConfig.loadHomeCards(rawBody)
                        } else {
                            AppConfig.homeCardsFailed = true
                        }
                    } else {
                        AppConfig.homeCardsFailed = true
                    }
                } catch (e: Exception) {
                    AppConfig.homeCardsFailed = true
                } finally {
                    response.close()
                    configCounter.incrementAndGet()
                }
            }
        })

        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/privacy.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // Same pattern as config.json: a successful body goes to its AppConfig loader,
                    // and every failure only bumps the counter.
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadPrivacy(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/version.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadVersion(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        // ── 关于页面配置下载 ──
        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/about.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadAbout(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        // ── 黑名单配置下载 (blocklist.json) ──
        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/blocklist.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadBlockList(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        // ── QQ快速授权登录配置下载 (qq_auth_config.json) ──
        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/qq_auth_config.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadQQAuthConfig(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        // ── 分享配置下载 (share_config.json) ──
        configClient.newCall(Request.Builder()
            .url("https://config.example/app_api/share_config.json")
            .get()
            .build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                configCounter.incrementAndGet()
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) response.body?.string()?.let { AppConfig.loadShareConfig(it) }
                } catch (e: Exception) {} finally { response.close(); configCounter.incrementAndGet() }
            }
        })

        // SplashRunnable tasks with modes 0 and 1 run 3 s and 8 s after onCreate, unless
        // skipToMain or onDestroy clears the handler first.
        handler.postDelayed(SplashRunnable(this, 0), 3000)
        handler.postDelayed(SplashRunnable(this, 1), 8000)
    }

    /**
     * Trace: in the foreground resumed is true, so it clears the handler, opens MainActivity and
     * finishes. While paused resumed is false, so it only sets resumed to true and returns; the
     * next onResume sees true and calls back in, this time navigating.
     */
    fun skipToMain() {
        if (!resumed) {
            resumed = true
            return
        }

        // Clearing all callbacks first keeps the other posted task from running once navigation
        // has started.
        handler.removeCallbacksAndMessages(null)
        startActivity(Intent(this, MainActivity::class.java))
        // Applies main_enter to MainActivity's entrance; 0 gives the splash no exit animation.
        overridePendingTransition(R.anim.main_enter, 0)
        finish()
    }

    override fun onBackPressed() {
        // Back is ignored on the splash screen
    }

    override fun onDestroy() {
        // Drops pending delayed runnables so none runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // On a normal first resume the flag is false, so this branch runs only when skipToMain was
        // called during a pause.
        if (resumed) {
            skipToMain()
        }
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        // With the flag cleared, a skipToMain call during the pause defers instead of navigating.
        resumed = false
    }
}
