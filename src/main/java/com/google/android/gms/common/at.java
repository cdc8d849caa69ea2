/*
 * Holds a given byte array and supplies default bytes encoded from a string constant.
 */
package com.google.android.gms.common;

import bytes.ByteArrayHolder;
import bytes.StringBytesCodec;

final class at extends ByteArrayHolder {

  at(byte[] bytes) {
    super(bytes);
  }

  /**
   * Each call re-runs the encoding; this class keeps no cached copy.
   */
  @Override
  protected byte[] defaultBytes() {
    return StringBytesCodec.encode("");
  }
}
