package fi.selbenix.org.brotli.dec;

/**
 * Contains a collection of huffman trees with the same alphabet size.
 */
public final class HuffmanTreeGroup {

  public int[] trees;

  public int[] codes;

  public int alphabetSize;

  /**
   * Initializes the HuffmanTreeGroup.
   *
   * @param group POJO to initialize
   * @param alphabetSize alphabet size for the tree group
   * @param n the number of trees to fit into the group
   */
  public static void init(HuffmanTreeGroup group, int alphabetSize, int n) {
    group.alphabetSize = alphabetSize;
    // No need to fill it with zeros, the whole array is going to be filled during the decoding.
    group.codes = new int[n * 1080];
    group.trees = new int[n];
  }

  /**
   * Decodes the tree group from the data provided through the bit reader.
   *
   * @param g POJO to populate
   * @param br source of the data
   */
  public static void decode(HuffmanTreeGroup g, BitReader br) {
    int offset = 0;
    for (int i = 0, n = g.trees.length; i < n; i++) {
      // trees[i] holds the start of tree i's slot, e.g. 0, 1080, 2160.
      g.trees[i] = offset;
      Decode.readHuffmanCode(g.alphabetSize, g.codes, offset, br);
      offset += 1080;
    }
  }
}
