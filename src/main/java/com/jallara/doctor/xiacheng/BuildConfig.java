package com.jallara.doctor.xiacheng;




public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
