package fi.solnotec.util;

/**
 * Helpers for searching and comparing byte arrays.
 */
public class ByteArrayUtils {

  /**
   * Finds the first occurrence of pattern[patternFrom, patternEnd) in data[from, end).
   *
   * @return absolute index of the match in data, or -1 if there is none
   */
  public static int find(byte[] data, int from, int end, byte[] pattern, int patternFrom, int patternEnd) {
    int length = patternEnd - patternFrom;
    for (int i = from; i + length <= end; i++) {
      int n = 0;
      while (n < length && data[i + n] == pattern[patternFrom + n]) {
        n++;
      }
      if (n == length) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares two byte arrays by content; two nulls are equal.
   */
  public static boolean equals(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }
}
