// Stand-in for the game's network buffer: bytes written by the server and read by the client.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int readIndex;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        // The first read snapshots the contents, so later writes are never read, unlike the game's
        // buffer.
        if (readable == null) {
            readable = written.toByteArray();
        }
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readable[readIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
