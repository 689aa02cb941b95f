package com.google.android.gms.b;

import java.io.IOException;

/**
 * Stand-in for a Play services interface that no registry serves: the field writer a signal
 * collector (m) writes into.
 */
interface r
{
    /** Discards everything written so far. */
    void a();

    void a(int field, long value) throws IOException;

    void a(int field, String value) throws IOException;

    /** The bytes written so far. */
    byte[] b() throws IOException;
}
