// Stand-in for Minecraft's FriendlyByteBuf: the reads and writes CamoCraft's payloads use, over a netty ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Seven bits a byte, lowest first; a set top bit means another byte follows. At most five bytes. */
    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = source.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // Failures in this class throw IllegalStateException or IllegalArgumentException, where
        // Minecraft throws netty's DecoderException or EncoderException.
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public void writeUUID(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
    }

    /** A VarInt byte count, then UTF-8; fails if the string has more than maxLength characters. */
    public String readUtf(int maxLength) {
        int byteCount = readVarInt();
        if (byteCount < 0 || byteCount > maxLength * 3) {
            throw new IllegalStateException("String of " + byteCount + " bytes is longer than allowed (" + maxLength + " characters)");
        }
        // There is no check against the readable bytes first, so a short buffer fails inside netty
        // rather than with the length message above.
        String value = source.readCharSequence(byteCount, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " characters is longer than " + maxLength);
        }
        return value;
    }

    public void writeUtf(String value) {
        writeUtf(value, MAX_STRING_LENGTH);
    }

    public void writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String of " + value.length() + " characters is longer than " + maxLength);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    /** A VarInt length, then the bytes; fails if the length is over maxLength. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalStateException("Byte array of " + length + " bytes is longer than " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public double readDouble() {
        return source.readDouble();
    }

    public void writeDouble(double value) {
        source.writeDouble(value);
    }
}
