/*
 * Returns the caller's own buffer and writes its offset and length back, so offset 4 and length
 * 100 still mean bytes 4 to 103.
 */
package fi.selbenix.editions.internal.util

import fi.selbenix.maggio.reader.loading.DataProcessor

/** Passes issue data through unchanged, for issues that need no decryption. */
object NoOpDataProcessor : DataProcessor() {
    override fun process(dataToDecrypt: ByteArray, offset: Int, length: Int, outProcessedOffsetAndLength: IntArray): ByteArray {
        outProcessedOffsetAndLength[0] = offset
        outProcessedOffsetAndLength[1] = length
        return dataToDecrypt
    }

    /**
     * Nothing is held back, so there is no trailing output.
     */
    override fun processFinal(): ByteArray = ByteArray(0)
}
