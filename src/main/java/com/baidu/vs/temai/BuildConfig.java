package com.baidu.vs.temai;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
