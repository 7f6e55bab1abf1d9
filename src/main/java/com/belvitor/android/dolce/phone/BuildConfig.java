package com.belvitor.android.dolce.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
