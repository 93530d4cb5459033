/*
 * Wraps a javax.crypto Cipher as a DataProcessor so the pipeline can decrypt or encrypt a stream
 * chunk by chunk. The factory methods build AES in CBC mode from hex key and IV strings; a setup
 * failure leaves mCipher null, after which process and processFinal return null. process feeds
 * each chunk to Cipher.update and returns one output buffer reused across calls, reporting the
 * valid range through the int[2] argument, so callers must consume those bytes before the next
 * call. processFinal calls doFinal to flush the last block and, with PKCS5, to check and strip
 * padding.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
    public Cipher mCipher;
    public byte[] mOutBuffer;

    private static final int BUFFER_SIZE = 8192;

    // Statistics for the decryption speed print.
    public long mDecryptedBytes;
    public long mDecryptionTime;

    @NonNull
    public static DataProcessor newAESNoPaddingDecryptor(String ivHex, String secretKey) {

        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, ivHex, secretKey, "AES", "AES/CBC/NoPadding");
    }

    @NonNull
    public static DataProcessor newAESPKCS5PaddingDecryptor(String ivHex, String secretKey) {

        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, ivHex, secretKey, "AES", "AES/CBC/PKCS5Padding");
    }

    @NonNull
    public static DataProcessor newAESPKCS5PaddingEncryptor(String ivHex, String secretKey) {

        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, ivHex, secretKey, "AES", "AES/CBC/PKCS5Padding");
    }

    public CryptorDataProcessor(int mode, String ivHex, String secretKeyHex, String algo, String algoSpec) {
        final byte[] secretkeyBytes = StringUtils.hexStringToByteArray(secretKeyHex);
        final byte[] ivHexBytes = StringUtils.hexStringToByteArray(ivHex);

        try {
            SecretKeySpec spec = new SecretKeySpec(secretkeyBytes, algo);
            mCipher = Cipher.getInstance(algoSpec);
            IvParameterSpec ivSpec = new IvParameterSpec(ivHexBytes);
            mCipher.init(mode, spec, ivSpec);
            // One extra block covers bytes the cipher held back from an earlier call; with 16-byte
            // AES blocks an 8192-byte chunk fits in 8208 bytes.
            mOutBuffer = new byte[BUFFER_SIZE + mCipher.getBlockSize()];
        }
        catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
            Log.error(e);
            // A null cipher marks failed setup; later calls check it instead of throwing.
            mCipher = null;
        }
    }

    @Override
    public byte[] process(byte[] data, int offset, int length, @NonNull int[] outProcessedOffsetAndLength) {
        if (mCipher == null) {
            return null;
        }
        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long startedWhen = SystemClock.elapsedRealtime();
        byte[] decryptedData;

        // getOutputSize includes bytes held from earlier chunks, so a chunk larger than the
        // buffer, such as 20000 bytes, replaces it with a bigger array.
        if (mCipher.getOutputSize(length) > mOutBuffer.length) {
            // Grow the output buffer when it is too small for this chunk.
            mOutBuffer = new byte[mCipher.getOutputSize(length)];
        }

        int bytesDecrypted;

        try {
            // update can return fewer bytes than it was given because CBC keeps an incomplete
            // final block for the next call; with no padding, 100 bytes in gives 96 out and 4
            // held.
            bytesDecrypted = mCipher.update(data, offset, length, mOutBuffer);
            decryptedData = mOutBuffer;

            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = bytesDecrypted;
        }
        catch (ShortBufferException e) {
            Log.error(e);
            return null;
        }

        // Timing and byte counts are only gathered when the log level is at least 5.
        if (Log.level >= 5) {
            long now = SystemClock.elapsedRealtime();
            mDecryptedBytes += bytesDecrypted;
            mDecryptionTime += now - startedWhen;

            // The speed is printed once at least 1 MB of data has been decrypted.
            if (mDecryptionTime > 0 && mDecryptedBytes > 0) {
                final int OneMegaByte = 1024*1024;
                if (mDecryptedBytes >= OneMegaByte) {
                    // Bytes are turned into KB and milliseconds into seconds; 2097152 bytes in 500
                    // ms gives 2048 / 0.5 = 4096 KB/sec.
                    double ratio = (mDecryptedBytes / 1024.0) / (mDecryptionTime / 1000.0);
                    Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", ratio));

                    mDecryptedBytes = 0;
                    mDecryptionTime = 0;
                }
            }
        }

        return decryptedData;
    }

    @Nullable
    @Override
    public byte[] processFinal() {
        if (mCipher == null) {
            return null;
        }
        try {
            // doFinal also resets the cipher to its state right after init; a padding or
            // block-size error is logged and gives null.
            return mCipher.doFinal();
        } catch (GeneralSecurityException e) {
            Log.error(e);
            return null;
        }
    }
}
