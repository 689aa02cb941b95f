package com.google.android.gms.b;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

class t implements r
{
    private final int c;
    private byte[] b;
    private CodedOutputByteBufferNano a;

    /**
     * The capacity is fixed; a() discards earlier writes by allocating a fresh buffer of this
     * size.
     */
    public t(int size)
    {
        this.c = size;
        a();
    }

    @Override
    public void a()
    {
        b = new byte[c];
        a = CodedOutputByteBufferNano.newInstance(b);
    }

    @Override
    public void a(int field, long value) throws IOException
    {
        a.writeInt64(field, value);
    }

    @Override
    public void a(int field, String value) throws IOException
    {
        a.writeString(field, value);
    }

    @Override
    public byte[] b() throws IOException
    {
        // A negative value is treated as an error. With size 239 and 39 left, a 200-byte copy is
        // returned; with 0 left, the buffer itself is returned.
        int remaining = a.spaceLeft();
        if(remaining < 0) throw new IOException();
        if(remaining == 0) return b;
        // Trim the unused tail of the buffer
        byte[] data = new byte[b.length - remaining];
        System.arraycopy(b, 0, data, 0, data.length);
        return data;
    }
}
