/*
 * Decodes the bytes that two n objects write and checks them as protobuf fields. assertFields
 * reads each tag as the field number shifted left by 3, or'd with the wire type. Field 1 (tag 10)
 * and field 2 (tag 18) are length-delimited strings, field 3 (tag 24) is a varint holding 35, and
 * field 24 (tag 194) is a string. Nothing may follow field 24.
 */
package com.google.android.gms.b;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {

    private static void assertFields(n signal, String url, String id) throws Exception {
        CodedInputByteBufferNano in = CodedInputByteBufferNano.newInstance(signal.c.b());
        assertEquals(1 << 3 | 2, in.readTag());
        assertEquals(url, in.readString());
        assertEquals(2 << 3 | 2, in.readTag());
        assertEquals("com.caldelix.transparentv2", in.readString());
        assertEquals(3 << 3, in.readTag());
        assertEquals(35, in.readInt64());
        assertEquals(24 << 3 | 2, in.readTag());
        assertEquals(id, in.readString());
        assertTrue(in.isAtEnd());
    }

    /** Each writer's fields, its own url among them, with ads off, and with ads on once the id client has failed. */
    @Test
    public void signal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The expected id is the SHA-256 of the ANDROID_ID set just above, in URL-safe Base64
        // without padding.
        String id = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest("a1b2c3".getBytes()));
        n adsOff = n.a("https://ads.example/off", context, false);
        n adsOn = n.a("https://ads.example/on", context, true);
        adsOff.b(context);
        assertFields(adsOff, "https://ads.example/off", id);
        adsOn.b(context);
        adsOn.c.a();
        // c.a() runs between the two writes, and isAtEnd in assertFields then proves each field
        // appears only once.
        adsOn.b(context);
        assertFields(adsOn, "https://ads.example/on", id);
    }
}
