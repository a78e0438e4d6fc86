package com.galnotec.player.codec;

import java.io.IOException;
import java.io.InputStream;

/** Reads the data of one PNG IDAT chunk; PngImg sets remaining again for a following IDAT chunk. */
class IdatIs extends InputStream {

  int remaining;
  private final InputStream in;

  IdatIs(InputStream in, int length) {
    this.in = in;
    remaining = length;
  }

  public int read() throws IOException {
    if (remaining <= 0)
      return -1;
    int b = in.read();
    if (b >= 0)
      remaining--;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (remaining <= 0)
      return -1;
    int n = in.read(b, off, Math.min(len, remaining));
    if (n > 0)
      remaining -= n;
    return n;
  }

  public int available() {
    return remaining <= 0 ? -1 : remaining;
  }
}
