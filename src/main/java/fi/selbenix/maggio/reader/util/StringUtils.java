/*
 * Hex conversion helpers plus AES-CBC decryption whose key and IV arrive as hex strings and are
 * turned into bytes by hexStringToByteArray.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    public static char nibbleToHex(int n) {
        if (n < 0 || n > 0xff) {
            throw new IllegalArgumentException("Invalid value '" + n + "'");
        }
        // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f', so 11 gives 'b'.
        return (char) ((n < 10) ? n + '0' :
                (n - 10) + 'a');
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of characters becomes one byte, high digit first, so "0aff" gives {0x0a,
        // (byte) 0xff}; an odd-length string throws on the last charAt.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns the bytes as a String consisting of only lowercase hex chars instead of
     * the uppercase format utilized in String.format
     */
    public static String byteArrayToHexString(byte[] input) {
        final char[] output = new char[input.length * 2];
        for (int i = 0; i < input.length; i ++) {
            // Masking before shifting stops sign extension, so the byte -1 yields nibbles 15 and
            // 15, written as "ff".
            output[i * 2] = nibbleToHex((input[i] & 0xf0) >> 4);
            output[i * 2 + 1] = nibbleToHex(input[i] & 0xf);
        }
        return new String(output);
    }

    public static byte[] decryptBytes(byte[] data, String key, String iv) {
        try {
            byte[] decodedkey = hexStringToByteArray(key);
            byte[] decodediv = hexStringToByteArray(iv);
            SecretKeySpec secretKey = new SecretKeySpec(decodedkey, "AES");
            // With NoPadding, input whose length is not a multiple of the 16-byte AES block makes
            // doFinal throw, and like any other failure this returns null.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(decodediv));

            byte[] output = new byte[data.length + cipher.getBlockSize()];
            while (cipher.getOutputSize(data.length) > output.length) {
                output = new byte[cipher.getOutputSize(data.length)];
            }
            int count = cipher.update(data, 0, data.length, output);
            byte[] finals = cipher.doFinal();
            // update and doFinal together may produce fewer bytes than the buffer holds, so the
            // result is copied into an array of exactly count plus the final length.
            if (output.length != count + finals.length) {
                byte[] dest = new byte[count + finals.length];
                System.arraycopy(output, 0, dest, 0, count);
                System.arraycopy(finals, 0, dest, count, finals.length);
                output = dest;
            }
            return output;
        } catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
            return null;
        }
    }
}
