/*
 * Wraps a byte array in a g.bc subclass whose b() override returns the result of g.a.a.
 */
package com.google.android.gms.common;

final class m_2 extends g.bc {
  m_2(byte[] bytes) {
    super(bytes);
  }

  @Override
  protected byte[] b() {
    return g.a.a("");
  }
}
