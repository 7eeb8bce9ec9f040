/*
 * Decodes a sub-range of a byte array as an int or a float in a given byte order. Both public
 * readers copy the range with Arrays.copyOfRange and then combine its bytes. copyOfRange pads with
 * zeros when the range runs past the array's end.
 */
package app.util;

import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteUtils {

    public static float readFloat(byte[] array,
                                  int startOffset, int length, ByteOrder order) {
        byte[] range = Arrays.copyOfRange(array, startOffset, length + startOffset);
        // bitsToFloat reads exactly four bytes, so length must be at least 4. Any bytes beyond the
        // fourth are ignored.
        return bytesToFloat(range, order);
    }

    /**
     * Masking stops sign extension: byte 0x80 is -128, and the mask gives 128.
     */
    private static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    private static int bytesToUnsignedInt(byte[] bytes, ByteOrder order) {
        int i = 0;
        for (int index = 0; index < bytes.length; index++) {
            // Big-endian walks from the last byte so that index is that byte's power of 256:
            // {0x01, 0x02} gives 258. Four bytes give a two's-complement int, so south and west
            // coordinates come out negative.
            int position = (order == ByteOrder.BIG_ENDIAN) ? bytes.length - 1 - index : index;
            // Each byte is ORed in at 8 * index bits, so the result is correct for lengths up to
            // 4.
            i |= unsignedByte(bytes[position]) << (8 * index);
        }
        return i;
    }

    private static float bytesToFloat(byte[] bytes, ByteOrder order) {
        return bitsToFloat(bytes, order);
    }

    public static int readInt(byte[] array, int startOffset, int length, ByteOrder order) {
        byte[] range = Arrays.copyOfRange(array, startOffset, length + startOffset);
        return bytesToUnsignedInt(range, order);
    }

    private static float bitsToFloat(byte[] bytes, ByteOrder order) {
        boolean bigEndian = order == ByteOrder.BIG_ENDIAN;
        // The masks drop sign bits spread by shifting a negative byte: 0x80 << 8 is 0xFFFF8000,
        // and & 0xFFFF keeps 0x8000. Big-endian {0x3F, 0x80, 0, 0} gives bits 0x3F800000, which is
        // 1.0f.
        int low = ((bytes[bigEndian ? 3 : 0] & 0xFF) | (bytes[bigEndian ? 2 : 1] << 8)) & 0xFFFF;
        low = (low | (bytes[bigEndian ? 1 : 2] << 16)) & 0xFFFFFF;
        int bits = (bytes[bigEndian ? 0 : 3] << 24) | low;
        return Float.intBitsToFloat(bits);
    }
}
