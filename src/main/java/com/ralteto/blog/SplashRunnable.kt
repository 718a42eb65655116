package com.ralteto.blog

/**
 * The splash timers: mode 0 is posted at 3 s, mode 1 at 8 s as a fallback; both move on to
 * MainActivity.
 */
class SplashRunnable(
    private val activity: SplashActivity,
    val mode: Int
) : Runnable {
    override fun run() {
        activity.skipToMain()
    }
}
