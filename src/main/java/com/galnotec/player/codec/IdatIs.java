package com.galnotec.player.codec;

import java.io.IOException;
import java.io.InputStream;

/** Reads the data of a PNG IDAT chunk and of the IDAT chunks that follow it. */
class IdatIs extends InputStream {

  private static final int chunkTypeIDAT = 0x49444154;

  int remaining;
  private final InputStream in;

  IdatIs(InputStream in, int length) {
    this.in = in;
    remaining = length;
  }

  public int read() throws IOException {
    while (remaining <= 0)
      if (!nextChunk())
        return -1;
    int b = in.read();
    if (b >= 0)
      remaining--;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    while (remaining <= 0)
      if (!nextChunk())
        return -1;
    int n = in.read(b, off, Math.min(len, remaining));
    if (n > 0)
      remaining -= n;
    return n;
  }

  public int available() {
    return remaining <= 0 ? -1 : remaining;
  }

  // When the current chunk is used up, continue with a following IDAT chunk; if another
  // chunk follows, the stream is left at the CRC of the used up one
  private boolean nextChunk() throws IOException {
    in.mark(16);
    PngImg.readInt(in);
    int nextLength = PngImg.readInt(in);
    if (PngImg.readInt(in) != chunkTypeIDAT) {
      in.reset();
      return false;
    }
    remaining = nextLength;
    return true;
  }
}
