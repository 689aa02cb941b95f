package com.google.android.gms.b;

import android.util.Base64;

/**
 * Stand-in for a Play services class that no registry serves: the config n uses; it encodes
 * ids as URL-safe Base64 without padding.
 */
class i implements q
{
    @Override
    public String a(byte[] data)
    {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
