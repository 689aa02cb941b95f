package com.google.android.gms.b;

/**
 * Stand-in for a Play services interface that no registry serves: the config of a signal
 * collector (m), which says how ids are encoded.
 */
interface q
{
    String a(byte[] data);
}
