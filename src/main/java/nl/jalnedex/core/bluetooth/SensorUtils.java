/*
 * Byte helpers for parsing sensor data: reading 16-bit unsigned values in either byte order and
 * computing an 8-bit checksum over a byte range.
 */
package nl.jalnedex.core.bluetooth;

public class SensorUtils {

    private SensorUtils() {}

    public static int unsignedShortToInt(byte[] data, int index) {
        int ret = 0x00;
        // Shifting a negative byte sign-extends it, so the mask keeps only 16 bits: bytes 0xFF,
        // 0x01 give 0xFF01 = 65281. Both readers need index+1 inside the array.
        ret |= data[index] << 8 & 0xffff;
        ret |= data[index+1] & 0xff;
        return ret;
    }

    public static int unsignedShortToIntLittleEndian(byte[] data, int index) {
        int ret = 0x00;
        ret |= data[index] & 0xff;
        ret |= data[index+1] << 8 & 0xffff;
        return ret;
    }

    /**
     * Starts from zero and feeds length bytes from startPos in order; a length of 0 returns 0.
     */
    public static byte getCrc8(byte[] data, int startPos, int length) {
        byte crc8 = 0x00;
        for (int i = startPos; i < startPos + length; i++) {
            crc8 = crc8PushByte(crc8, data[i]);
        }
        return crc8;
    }

    private static byte crc8PushByte(byte currentValue, byte addValue) {
        byte crc8 = (byte) (currentValue ^ addValue);
        for (int i = 0; i < 8; i++) {
            // Each of the eight steps shifts right and xors in 0x8c when the bit shifted out was
            // 1.
            if ((crc8 & 0x01) != 0) {
                crc8 = (byte) (((crc8 & 0xff) >> 1) ^ 0x8c);
            } else {
                crc8 = (byte) ((crc8 & 0xff) >> 1);
            }
        }
        return crc8;
    }
}
