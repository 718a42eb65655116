package com.ralteto.blog

import android.graphics.Bitmap

object ImageMemoryCache {
    // 图片内存缓存
    val cache = LinkedHashMap<String, Bitmap>()

    // SplashActivity writes from an OkHttp thread and HomeFragment reads on the main thread, so
    // both go through the map's lock.
    fun put(url: String, bitmap: Bitmap) { synchronized(cache) { cache[url] = bitmap } }

    fun get(url: String): Bitmap? = synchronized(cache) { cache[url] }
}
