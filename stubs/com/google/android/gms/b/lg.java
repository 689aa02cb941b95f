package com.google.android.gms.b;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

/**
 * Stand-in for a Play services class that no registry serves: the buffer writer t writes
 * through, handing on to protobuf-javanano's CodedOutputByteBufferNano.
 */
class lg
{
    private final CodedOutputByteBufferNano a;

    private lg(CodedOutputByteBufferNano output)
    {
        this.a = output;
    }

    public static lg a(byte[] buffer)
    {
        return new lg(CodedOutputByteBufferNano.newInstance(buffer));
    }

    public void a(int field, long value) throws IOException
    {
        a.writeInt64(field, value);
    }

    public void a(int field, String value) throws IOException
    {
        a.writeString(field, value);
    }

    /** Bytes still free in the buffer. */
    public int a()
    {
        return a.spaceLeft();
    }
}
