/*
 * Encodes field-numbered int64 and string values in protobuf nano format into a fixed-size byte
 * array. a() makes a new buffer and encoder; the constructor calls it, and calling it again
 * discards earlier writes. b() returns only the bytes written so far.
 */
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

class t implements r
{
    private final int size;
    private byte[] buffer;
    private CodedOutputByteBufferNano output;

    public t(int size)
    {
        this.size = size;
        a();
    }

    @Override
    public void a()
    {
        buffer = new byte[size];
        output = CodedOutputByteBufferNano.newInstance(buffer);
    }

    @Override
    public void a(int field, long value) throws IOException
    {
        output.writeInt64(field, value);
    }

    @Override
    public void a(int field, String value) throws IOException
    {
        output.writeString(field, value);
    }

    @Override
    public byte[] b() throws IOException
    {
        // Example: a 239-byte buffer with 39 bytes left gives a 200-byte copy, and a full buffer
        // is returned as it is, without copying.
        int remaining = output.spaceLeft();
        if(remaining < 0) throw new IOException();
        if(remaining == 0) return buffer;
        // Trim the unused tail of the buffer
        byte[] data = new byte[buffer.length - remaining];
        System.arraycopy(buffer, 0, data, 0, data.length);
        return data;
    }
}
