package com.ralteto.blog

object ImageMemoryCache {
    // 图片内存缓存
    val cache = LinkedHashMap<Any, Any>()
}
