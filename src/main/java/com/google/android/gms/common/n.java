/*
 * Wraps a byte array in a g.bc subclass whose b() override returns the result of g.a.a.
 */
package com.google.android.gms.common;

final class n extends g.bc {

  n(byte[] bytes) {
    super(bytes);
  }

  @Override
  protected byte[] b() {
    return g.a.a("");
  }
}
