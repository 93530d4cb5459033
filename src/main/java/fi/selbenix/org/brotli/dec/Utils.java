package fi.selbenix.org.brotli.dec;

/**
 * Common utilities.
 */
public final class Utils {

  /** 1 KiB buffer filled with zeros. */
  public static final byte[] BYTE_ZEROES = new byte[1024];

  /** Buffer of 1024 integer zeros. */
  public static final int[] INT_ZEROES = new int[1024];

  /**
   * Fills byte array with zeroes.
   *
   * @param dst output array
   * @param start the first position to fill (inclusive)
   * @param length the number of positions to fill
   */
  public static void fillWithZeroes(byte[] dst, int start, int length) {
    // Copies from the shared zero buffer in chunks of at most 1024. Length 2500 takes 1024, 1024,
    // then 452; zero or negative length does nothing.
    int offset = 0;
    while (offset < length) {
      int jump = Math.min(offset + BYTE_ZEROES.length, length) - offset;
      System.arraycopy(BYTE_ZEROES, 0, dst, start + offset, jump);
      offset += jump;
    }
  }

  /**
   * Fills int array with zeroes.
   *
   * @param dst output array
   * @param start the first position to fill (inclusive)
   * @param length the number of positions to fill
   */
  public static void fillWithZeroes(int[] dst, int start, int length) {
    int offset = 0;
    while (offset < length) {
      int jump = Math.min(offset + INT_ZEROES.length, length) - offset;
      System.arraycopy(INT_ZEROES, 0, dst, start + offset, jump);
      offset += jump;
    }
  }
}
