package com.google.android.gms.common;

public class e
{
    private static final e b = new e();

    /**
     * Takes c.a when this class initializes.
     */
    public static final int a = c.a;

    e() {}
}
