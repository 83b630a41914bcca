package jp.co.dradania.exilimconnectnext.util;

public class ByteArrayUtil {

    /**
     * Two upper-case hex digits per byte, e.g. {0x01, (byte) 0xAB} gives "01AB".
     */
    public static String getHexStringFromBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }
}
