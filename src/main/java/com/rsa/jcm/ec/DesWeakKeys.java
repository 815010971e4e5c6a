/*
 * Tests whether the 8 key bytes starting at an offset equal any 8-byte entry of a table read once
 * from a resource.
 */
package com.rsa.jcm.ec;

public class DesWeakKeys {

  // Table of 8-byte key entries loaded from the bundled resource.
  private static final byte[] weakKeyTable =
      ResourceLoader.readByteTable("DESUtil.bin")[0];

  public static boolean isWeakKey(byte[] key) {
    return isWeakKeyAt(key, 0);
  }

  public static boolean isWeakKeyAt(byte[] key, int offset) {
    for (int i = 0; i < weakKeyTable.length / 8; i++) {
      int j;
      // j reaches 8 only if all eight bytes match.
      for (j = 0; j < 8 && key[offset + j] == weakKeyTable[i * 8 + j]; j++)
        ;
      if (j == 8) {
        return true;
      }
    }

    return false;
  }

}
