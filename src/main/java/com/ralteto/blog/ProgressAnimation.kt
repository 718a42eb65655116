/*
 * Moves the progress bar toward fragment.progress in steps of a fifth of the remaining gap, at
 * least 1 per step. It reposts itself every 16 ms until the shown value catches up.
 */
package com.ralteto.blog

// ==========================================================================
//  ProgressAnimation — smooth animated progress transition
// ==========================================================================

class ProgressAnimation(private val fragment: ExternalWebViewFragment) : Runnable {
    override fun run() {
        val f = fragment
        // Returning without reposting once caught up is what ends the chain.
        if (f.displayedProgress >= f.progress) return
        val gap = f.progress - f.displayedProgress
        // Going from 0 to 100, the bar shows 20, 36, 48, 58 and so on; once the gap is under 10,
        // each tick adds 1.
        val step = if (gap / 5 > 0) gap / 5 else 1
        f.displayedProgress += step
        if (f.displayedProgress > f.progress) f.displayedProgress = f.progress
        f.progressBar.progress = f.displayedProgress
        f.mainHandler.postDelayed(this, 16)
    }
}
