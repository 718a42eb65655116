package kotlin

// Lazy value without any synchronization.
public fun <T> a(initializer: () -> T): Lazy<T> {
    // Only for use from a single thread, since concurrent first reads may run the initializer more
    // than once.
    return UnsafeLazyImpl(initializer)
}

// Lazy value whose initialization is synchronized.
public fun <T> b(function: () -> T): Lazy<T> {
    // The initializer runs at most once even under concurrent first access.
    return SynchronizedLazyImpl(function)
}
