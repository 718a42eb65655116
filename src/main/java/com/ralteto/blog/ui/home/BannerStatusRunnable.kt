/*
 * When run, shows a load-failure message unless bannerLoaded is already set.
 */
package com.ralteto.blog.ui.home

class BannerStatusRunnable(val fragment: HomeFragment, val action: Int) : Runnable {
    override fun run() { if (!fragment.bannerLoaded) fragment.tvBannerStatus.text = "图片加载失败" }
}
