/*
 * Wraps a byte array in a g.bc subclass whose b() override returns the result of g.a.a.
 */
package com.google.android.gms.common;

final class i extends g.bc {

  i(byte[] value) {
    super(value);
  }

  @Override
  protected byte[] b() {
    return g.a.a("");
  }
}
