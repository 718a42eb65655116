package com.ralteto.blog;

public final class BuildConfig {
}
