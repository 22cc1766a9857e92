/*
 * Reads and writes S7 PLC field values at an offset in a byte array, most significant byte first:
 * single bits, signed and unsigned 16- and 32-bit integers, IEEE-754 floats and ASCII strings.
 * Each typed accessor wraps the caller's array in a big-endian ByteBuffer over just that field, so
 * writes change the caller's buffer directly. The unsigned getters reuse the signed ones and mask
 * into a wider type, and the unsigned setters truncate and reuse the signed setters.
 */
package com.velreto.rcs.equipment.carousel.tcp.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * PLC字段编解码（大端，S7数据类型）
 */
public class PlcFieldDecoder {

    /**
     * Static helpers only, so no instances are made.
     */
    private PlcFieldDecoder() {
    }

    public static boolean getBitAt(byte[] buffer, int pos, int bit) {
        // Shifts the wanted bit down to position 0 and tests it, with bit 0 as the least
        // significant: for byte 0x05, bits 0 and 2 read true. Sign bits copied in by the shift of
        // a negative byte are dropped by the & 1.
        return ((buffer[pos] >> bit) & 1) == 1;
    }

    public static void setBitAt(byte[] buffer, int pos, int bit, boolean value) {
        if (value) {
            // OR sets only that bit and leaves the other seven as they were.
            buffer[pos] = (byte) (buffer[pos] | (1 << bit));
        } else {
            // AND with the inverted mask clears only that bit.
            buffer[pos] = (byte) (buffer[pos] & ~(1 << bit));
        }
    }

    /**
     * Int16（有符号）
     */
    public static short getShortAt(byte[] buffer, int pos) {
        // Bytes 0x01 0x02 read as 258; an offset less than two bytes from the end makes wrap throw
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(buffer, pos, 2).getShort();
    }

    public static void setShortAt(byte[] buffer, int pos, int value) {
        // Only the low 16 bits are written, so 65535 and -1 both become FF FF.
        ByteBuffer.wrap(buffer, pos, 2).putShort((short) value);
    }

    /**
     * Word（无符号16位）
     */
    public static int getWordAt(byte[] buffer, int pos) {
        // The mask undoes sign extension: FF FE is -2 from getShortAt but 65534 here.
        return getShortAt(buffer, pos) & 0xFFFF;
    }

    public static void setWordAt(byte[] buffer, int pos, int value) {
        setShortAt(buffer, pos, value);
    }

    /**
     * DInt（有符号32位）
     */
    public static int getDIntAt(byte[] buffer, int pos) {
        return ByteBuffer.wrap(buffer, pos, 4).getInt();
    }

    public static void setDIntAt(byte[] buffer, int pos, int value) {
        ByteBuffer.wrap(buffer, pos, 4).putInt(value);
    }

    /**
     * DWord（无符号32位）
     */
    public static long getDWordAt(byte[] buffer, int pos) {
        // The long mask keeps all 32 bits unsigned, so FF FF FF FF reads as 4294967295, not -1.
        return getDIntAt(buffer, pos) & 0xFFFFFFFFL;
    }

    public static void setDWordAt(byte[] buffer, int pos, long value) {
        // The cast keeps the low 32 bits, so 4294967295 is written as FF FF FF FF.
        setDIntAt(buffer, pos, (int) value);
    }

    /**
     * Real（IEEE-754）
     */
    public static float getFloatAt(byte[] buffer, int pos) {
        return ByteBuffer.wrap(buffer, pos, 4).getFloat();
    }

    public static void setFloatAt(byte[] buffer, int pos, float value) {
        ByteBuffer.wrap(buffer, pos, 4).putFloat(value);
    }

    /**
     * 读取字符（调用方已跳过S7字符串的2字节头）
     */
    public static String getStringAt(byte[] buffer, int pos, int len) {
        // Decodes exactly len bytes, including any padding after the used characters.
        return new String(buffer, pos, len, StandardCharsets.US_ASCII);
    }

    /**
     * 写S7字符串：最大长度、实际长度、字符；返回同长度数组
     */
    public static byte[] setStringAt(byte[] buffer, int pos, String value) {
        // The field is taken to run to the end of the buffer, so a 12-byte buffer with pos 0
        // leaves room for 10 characters after the two header bytes.
        int max = buffer.length - pos - 2;
        byte[] chars = value.getBytes(StandardCharsets.US_ASCII);
        // Longer text is cut to fit, and bytes after len keep their old contents.
        int len = Math.min(chars.length, max);
        buffer[pos] = (byte) max;
        buffer[pos + 1] = (byte) len;
        System.arraycopy(chars, 0, buffer, pos + 2, len);
        return buffer;
    }

    /**
     * 报文前加分隔符，报文为空时返回null
     */
    public static byte[] prependByteArray(String delimiter, byte[] bytes) {
        // An empty array, unlike null, yields just the delimiter bytes.
        if (bytes == null) {
            return null;
        }
        // The delimiter is encoded as UTF-8, whereas string fields use ASCII.
        byte[] head = delimiter.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[head.length + bytes.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(bytes, 0, result, head.length, bytes.length);
        return result;
    }
}
