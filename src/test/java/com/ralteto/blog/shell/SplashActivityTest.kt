/*
 * Drives SplashActivity under Robolectric's paused main looper, moving its clock with idle so the
 * splash's delayed navigation can be checked just before and just after it fires. Each test first
 * stores the privacy agreement flag in the app_settings preferences. It then builds the splash
 * through setup, which runs create, start and resume. The first test follows the started intent
 * into a MainActivity, and the second pauses and resumes the controller around the due time.
 */
package com.ralteto.blog.shell

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.SplashActivity
import com.ralteto.blog.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The splash screen as the launcher starts it: its timers, pause handling and Back. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun agree() {
        // Written before any activity is built, and commit writes it synchronously, so the
        // activities built below see the user as having agreed.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("privacy_policy_agreed", true).commit()
    }

    /**
     * Runs every main-looper task due within the next ms milliseconds, advancing Robolectric's
     * clock by that amount.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun timerOpensMainActivityOnTheHomeTab() {
        // Taken before setup, so the checks below are timed from the splash's start rather than
        // from when setup returns.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idles up to 2900 ms after start; for example, if setup used 400 ms, this idles 2500 ms.
        // Nothing may be started 100 ms before the 3 s mark.
        idle(start + 2900 - SystemClock.uptimeMillis()) // setup already ran the title animations
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // Crosses the 3 s mark, reaching 3100 ms after start.
        idle(200)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(R.anim.main_enter, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertTrue(splash.isFinishing)
        idle(6000) // the 8 s runnable was dropped with the first navigation
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // Builds MainActivity from the very intent the splash sent, so whatever it carries reaches
        // the new activity.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle(0)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The bottom bar must hold these five items in this order.
        assertEquals(
            listOf(R.id.navigation_home, R.id.navigation_blog, R.id.navigation_items, R.id.navigation_faq, R.id.navigation_about),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        val home = main.currentFragment as HomeFragment
        assertTrue(home.isVisible)
        assertEquals(View.VISIBLE, nav.visibility)
    }

    @Test
    fun navigationWaitsWhilePausedAndBackIsIgnored() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        // Back while the splash shows must neither finish it nor start anything.
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        // Paused before the 3 s point, so idling past that point must not navigate while paused.
        controller.pause()
        idle(3100)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)
        // Resuming after the due time navigates at once, with no further idling.
        controller.resume()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
