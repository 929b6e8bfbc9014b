// Stand-in for the platform's API, not the platform itself: see stubs/ in the README.
package co.renvarel.cdap.api.common;

import com.google.common.base.Charsets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Arrays;

/**
 * Conversions to and from byte arrays: strings as UTF-8, numbers big-endian, so that positive
 * numbers sort in byte order.
 */
public final class Bytes {
  private Bytes() {
  }

  public static byte[] toBytes(String value) {
    return value.getBytes(Charsets.UTF_8);
  }

  public static byte[] toBytes(long value) {
    return Longs.toByteArray(value);
  }

  public static byte[] toBytes(int value) {
    return Ints.toByteArray(value);
  }

  public static String toString(byte[] bytes) {
    return new String(bytes, Charsets.UTF_8);
  }

  public static long toLong(byte[] bytes) {
    return toLong(bytes, 0);
  }

  public static long toLong(byte[] bytes, int offset) {
    // Where fewer than 8 bytes follow the offset, copyOfRange pads the value with zeros in this
    // stub, unlike the platform, which throws IllegalArgumentException.
    return Longs.fromByteArray(Arrays.copyOfRange(bytes, offset, offset + Longs.BYTES));
  }

  public static byte[] concat(byte[]... arrays) {
    return com.google.common.primitives.Bytes.concat(arrays);
  }

  /**
   * The smallest key above every key that starts with the prefix, or null where there is none.
   */
  public static byte[] stopKeyForPrefix(byte[] prefix) {
    for (int i = prefix.length - 1; i >= 0; i--) {
      if (prefix[i] != (byte) 0xff) {
        byte[] stop = Arrays.copyOf(prefix, i + 1);
        stop[i]++;
        return stop;
      }
    }
    return null;
  }
}
