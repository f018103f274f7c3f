package com.android.yuu1;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated from the manifest's declared permission; change the manifest, not this file.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.android.yuu1.permission.JPUSH_MESSAGE";
    }
}
