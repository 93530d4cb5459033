package fi.selbenix.org.brotli.dec;

/**
 * Holds a byte buffer and the int buffer its contents are converted into.
 */
public final class IntReader {

  /**
   * Source bytes, read as little-endian ints into {@link #intBuffer}.
   */
  public byte[] byteBuffer;

  /**
   * Destination of the converted ints.
   */
  public int[] intBuffer;

  /**
   * The buffers are kept as given, not copied.
   */
  public static void init(IntReader r, byte[] byteBuffer, int[] intBuffer) {
    r.byteBuffer = byteBuffer;
    r.intBuffer = intBuffer;
  }

  // Assumes that source length will be 4 * intLen.
  public static void convert(IntReader r, int intLen) {
    for (int i = 0; i < intLen; i++) {
      // Masking with 0xFF stops negative bytes from sign-extending. Bytes 01 02 03 04 become
      // 0x04030201.
      r.intBuffer[i] = (int) r.byteBuffer[i * 4] & 0xFF
              | (((int) r.byteBuffer[i * 4 + 1] & 0xFF) << 8)
              | (((int) r.byteBuffer[i * 4 + 2] & 0xFF) << 16)
              | (((int) r.byteBuffer[i * 4 + 3] & 0xFF) << 24);
    }
  }
}
