/*
 * Names the decoder's running states as int codes 0 to 12. Each value is distinct, so a stored int
 * identifies exactly one state. WRITE is numbered last, after CLOSED.
 */
package fi.selbenix.org.brotli.dec;

public final class RunningState {
  public static final int UNINITIALIZED = 0;
  public static final int BLOCK_START = 1;
  public static final int COMPRESSED_BLOCK_START = 2;
  public static final int MAIN_LOOP = 3;
  public static final int READ_METADATA = 4;
  public static final int COPY_UNCOMPRESSED = 5;
  public static final int INSERT_LOOP = 6;
  public static final int COPY_LOOP = 7;
  public static final int COPY_WRAP_BUFFER = 8;
  public static final int TRANSFORM = 9;
  public static final int FINISHED = 10;
  public static final int CLOSED = 11;
  public static final int WRITE = 12;
}
