package com.google.android.gms.common;

public class e
{
    private static final e b = new e();

    /**
     * Takes zze.GOOGLE_PLAY_SERVICES_VERSION_CODE when this class initializes.
     */
    public static final int a = zze.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    e() {}
}
