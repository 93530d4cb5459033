package fi.selbenix.maggio.reader.loading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * A streaming transform: process() is called for each chunk, then processFinal() once at the end.
 */
abstract public class DataProcessor {
    /**
     * Processes data chunk.
     *
     * @param dataToDecrypt Chunk of data to process.
     * @param offset Offset of the data in dataToDecrypt.
     * @param length Length of the data.
     * @param outProcessedOffsetAndLength Must point to int[2] array. Receives offset and length of the processed data inside the returned array.
     * @return Processed data.
     */
    public abstract @Nullable byte[] process(@NonNull byte[] dataToDecrypt, int offset, int length, @NonNull int[] outProcessedOffsetAndLength);

    /**
     * Finishes processing and returns any remaining processed data.
     */
    public abstract @Nullable byte[] processFinal();

    /**
     * Simple method for processing single chunk of data.
     * The difference to process() is that this returns complete byte array.
     */
    public byte[] processOnlyChunk(byte[] data) {
        int[] offsetAndLength = new int[2];
        // Assumes process() returns non-null; a null result throws here.
        byte[] processedData = process(data, 0, data.length, offsetAndLength);

        // If full array was not returned, get correct subset.
        if (offsetAndLength[0] != 0 || offsetAndLength[1] != processedData.length) {
            // Copies only when the result is a view into a larger or offset buffer.
            processedData = Arrays.copyOfRange(processedData, offsetAndLength[0], offsetAndLength[0] + offsetAndLength[1]);
        }

        // There may be extra data waiting, so get it.
        byte[] finalData = processFinal();
        // Assumes processFinal() returns non-null, even for an empty remainder.
        if (finalData.length > 0) {
            // Combine both arrays.
            byte[] combined = new byte[processedData.length + finalData.length];
            System.arraycopy(processedData, 0, combined, 0, processedData.length);
            System.arraycopy(finalData, 0, combined, processedData.length, finalData.length);
            return combined;
        }

        // If we don't have final data, just return processed data.
        return processedData;
    }
}
