package com.google.android.gms.b;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for a Play services class that no registry serves: the signal collector n extends.
 * b(Context) writes its fields through the writer (r) it was built with.
 */
public abstract class m
{
    /** The url given to a(String, Context, q) for each config, until the collector built with it takes it. */
    private static final Map<q, String> urls = Collections.synchronizedMap(new WeakHashMap<q, String>());

    /** This collector's url; written as field 1. */
    private final String url;

    protected final q b;
    protected final r c;

    protected m(Context context, q config, r writer)
    {
        this.b = config;
        this.c = writer;
        this.url = urls.remove(config);
    }

    protected static void a(String url, Context context, q config)
    {
        urls.put(config, url);
    }

    /** Writes the url, the package name and the SDK level. */
    protected void b(Context context)
    {
        try {
            a(1, url);
            a(2, context.getPackageName());
            a(3, (long) Build.VERSION.SDK_INT);
        } catch(a e) {
            // ignore
        }
    }

    protected void a(int field, long value) throws a
    {
        try {
            c.a(field, value);
        } catch(IOException e) {
            throw new a(e);
        }
    }

    protected void a(int field, String value) throws a
    {
        try {
            c.a(field, value);
        } catch(IOException e) {
            throw new a(e);
        }
    }

    /** The fallback id: the device's ANDROID_ID, encoded by a(String). */
    protected String d(Context context)
    {
        return a(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** The SHA-256 hash of the id, encoded by the config; null for a null id. */
    protected String a(String id)
    {
        if(id == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return b.a(digest.digest(id.getBytes(StandardCharsets.UTF_8)));
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Thrown when the writer fails. */
    public static class a extends Exception
    {
        public a(Throwable cause)
        {
            super(cause);
        }
    }
}
