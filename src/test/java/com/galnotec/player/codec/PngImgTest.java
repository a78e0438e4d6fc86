/*
 * Checks PngImg.gid against PNG files made by ImageIO and by hand. gid returns three arrays: width
 * and height, ARGB pixels, and per-pixel alpha or null. The hand-made files are built from chunks
 * with CRCs and deflated scanlines. They cover every colour type, every row filter, image data
 * split over IDAT chunks, skipped chunks, plain file streams and truncated files.
 */
package com.galnotec.player.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngImgTest {

  private static final byte[] SIGNATURE = {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10};

  /**
   * A chunk is its data length, four type letters, the data, and a CRC-32 over the type and data
   * only.
   */
  private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes("US-ASCII"));
    crc.update(data);
    out.writeInt(data.length);
    out.writeBytes(type);
    out.write(data);
    out.writeInt((int) crc.getValue());
  }

  /**
   * The buffer of twice the input plus 64 bytes is large enough for one deflate call, even with
   * NO_COMPRESSION, where stored blocks make the output slightly longer than the input.
   */
  private static byte[] zlib(byte[] raw, int level) {
    Deflater deflater = new Deflater(level);
    deflater.setInput(raw);
    deflater.finish();
    byte[] buf = new byte[raw.length * 2 + 64];
    int n = deflater.deflate(buf);
    deflater.end();
    return Arrays.copyOf(buf, n);
  }

  /** A PNG with 8-bit samples; raw holds the scanlines with their filter bytes; the zlib data is cut into IDAT chunks at splits. */
  private static byte[] png(int w, int h, int colorType, byte[] plte, byte[] trns, byte[] zdata, int... splits) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(SIGNATURE);
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    new DataOutputStream(ihdr).writeInt(w);
    new DataOutputStream(ihdr).writeInt(h);
    // Bit depth 8, the colour type, then compression method, filter method and interlace all 0.
    ihdr.write(new byte[] {8, (byte) colorType, 0, 0, 0});
    chunk(out, "IHDR", ihdr.toByteArray());
    if (plte != null) chunk(out, "PLTE", plte);
    if (trns != null) chunk(out, "tRNS", trns);
    // Splits are ascending offsets into the zlib data; the last IDAT takes the rest.
    int from = 0;
    for (int to : splits) {
      chunk(out, "IDAT", Arrays.copyOfRange(zdata, from, to));
      from = to;
    }
    chunk(out, "IDAT", Arrays.copyOfRange(zdata, from, zdata.length));
    chunk(out, "IEND", new byte[0]);
    return bytes.toByteArray();
  }

  private static byte[] b(int... v) {
    byte[] r = new byte[v.length];
    for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
    return r;
  }

  private static int[][] gid(byte[] png) {
    return new PngImg().gid(new ByteArrayInputStream(png));
  }

  /**
   * The alpha array holds each pixel's top byte, 0 to 255; an image without alpha must give null.
   */
  private static void assertImage(int w, int h, int[] argb, boolean withAlpha, int[][] r) {
    assertArrayEquals(new int[] {w, h}, r[0]);
    assertArrayEquals(argb, r[1]);
    if (!withAlpha) {
      assertNull(r[2]);
      return;
    }
    int[] a = new int[argb.length];
    for (int i = 0; i < a.length; i++) a[i] = argb[i] >>> 24;
    assertArrayEquals(a, r[2]);
  }

  @Test
  void decodesImageIoPngToPixelsAndAlpha() throws IOException {
    BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
    int[] argb = new int[35];
    Random random = new Random(1);
    for (int i = 0; i < argb.length; i++) argb[i] = random.nextInt();
    // A fully transparent pixel must still keep its colour, and an opaque one may be black.
    argb[3] = 0x00123456;
    argb[4] = 0xff000000;
    image.setRGB(0, 0, 7, 5, argb, 0, 7);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    assertImage(7, 5, argb, true, gid(out.toByteArray()));
  }

  // RGBA is the ImageIO image above.
  @Test
  void decodesEachColourType() throws IOException {
    byte[] plte = b(0x10, 0x20, 0x30, 0xff, 0x80, 0x00, 0x01, 0x02, 0x03);
    // Grey, colour type 0: each row is a filter byte of 0 and then the samples, so grey 0x80
    // becomes 0xff808080.
    assertImage(2, 2, new int[] {0xff000000, 0xff808080, 0xffffffff, 0xff101010}, false,
        gid(png(2, 2, 0, null, null, zlib(b(0, 0x00, 0x80, 0, 0xff, 0x10), 9))));
    // Grey with alpha: grey 0xc8 with alpha 0x40 gives 0x40c8c8c8 and an alpha of 0x40.
    assertImage(2, 1, new int[] {0x40c8c8c8, 0xff050505}, true,
        gid(png(2, 1, 4, null, null, zlib(b(0, 0xc8, 0x40, 0x05, 0xff), 9))));
    assertImage(2, 1, new int[] {0xff102030, 0xfffe8001}, false,
        gid(png(2, 1, 2, null, null, zlib(b(0, 0x10, 0x20, 0x30, 0xfe, 0x80, 0x01), 9))));
    // Rows of palette indices 2, 0, 1 and 0, 2, 1 after their filter bytes.
    byte[] indices = zlib(b(0, 2, 0, 1, 0, 0, 2, 1), 9);
    assertImage(3, 2, new int[] {0xff010203, 0xff102030, 0xffff8000, 0xff102030, 0xff010203, 0xffff8000}, false,
        gid(png(3, 2, 3, plte, null, indices)));
    // tRNS gives alpha to the first palette entries; the rest stay opaque
    assertImage(3, 2, new int[] {0xff010203, 0x00102030, 0x7fff8000, 0x00102030, 0xff010203, 0x7fff8000}, true,
        gid(png(3, 2, 3, plte, b(0x00, 0x7f), indices)));
  }

  /**
   * The PNG Paeth predictor: the neighbour closest to left + up - upper-left, with ties going to
   * left, then up.
   */
  private static int paeth(int a, int b, int c) {
    int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
    return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
  }

  @Test
  void undoesEveryRowFilter() throws IOException {
    // An RGB image with 3 bytes per pixel, so each row holds 12 samples after its filter byte.
    int w = 4, h = 5, bpp = 3, rowLen = w * bpp;
    Random random = new Random(2);
    byte[] samples = new byte[h * rowLen], raw = new byte[h * (rowLen + 1)];
    random.nextBytes(samples);
    int[] argb = new int[w * h];
    for (int p = 0; p < argb.length; p++)
      argb[p] = 0xff000000 | (samples[p * 3] & 0xff) << 16 | (samples[p * 3 + 1] & 0xff) << 8 | samples[p * 3 + 2] & 0xff;
    // row y is written with filter y: None, Sub, Up, Average, Paeth
    for (int y = 0; y < h; y++) {
      raw[y * (rowLen + 1)] = (byte) y;
      for (int i = 0; i < rowLen; i++) {
        int s = y * rowLen + i;
        // Left, up and upper-left samples, counted as 0 outside the image, as PNG filtering
        // requires.
        int a = i >= bpp ? samples[s - bpp] & 0xff : 0,
          up = y > 0 ? samples[s - rowLen] & 0xff : 0,
          c = y > 0 && i >= bpp ? samples[s - rowLen - bpp] & 0xff : 0;
        // Average uses integer division, so it rounds down, as the standard does.
        int predictor = y == 1 ? a : y == 2 ? up : y == 3 ? (a + up) / 2 : y == 4 ? paeth(a, up, c) : 0;
        // The byte cast keeps the difference modulo 256; the decoder must add the same predictor
        // back.
        raw[y * (rowLen + 1) + 1 + i] = (byte) (samples[s] - predictor);
      }
    }
    assertImage(w, h, argb, false, gid(png(w, h, 2, null, null, zlib(raw, 9))));
  }

  private static byte[] greyNoise(int w, int h, int[] argb) {
    byte[] raw = new byte[h * (w + 1)];
    Random random = new Random(3);
    for (int y = 0, p = 0; y < h; y++)
      for (int x = 0; x < w; x++, p++) {
        int g = random.nextInt(256);
        raw[y * (w + 1) + 1 + x] = (byte) g;
        // The grey value is repeated in all three colour channels.
        argb[p] = 0xff000000 | g * 0x010101;
      }
    return raw;
  }

  @Test
  void readsImageDataSplitOverSeveralIdatChunks() throws IOException {
    int[] argb = new int[16 * 16];
    byte[] zdata = zlib(greyNoise(16, 16, argb), 9);
    assertImage(16, 16, argb, false, gid(png(16, 16, 0, null, null, zdata, 40, 120)));
    // chunks shorter than a row: the data of one row runs over several chunks
    int[] splits = new int[(zdata.length - 1) / 7];
    for (int i = 0; i < splits.length; i++) splits[i] = 7 * (i + 1);
    assertImage(16, 16, argb, false, gid(png(16, 16, 0, null, null, zdata, splits)));
  }

  @Test
  void readsFromAFileAndFromABufferedStreamThatSkipsLess(@TempDir Path dir) throws IOException {
    int[] argb = new int[8 * 4];
    byte[] file = png(8, 4, 0, null, null, zlib(greyNoise(8, 4, argb), 9));
    // a text chunk after the header chunk; a small buffer skips only the bytes it holds
    ByteArrayOutputStream withText = new ByteArrayOutputStream();
    // 33 bytes are the 8-byte signature plus the 25-byte header chunk (13 data bytes and 12 of
    // framing), so the text chunk comes right after the header.
    withText.write(file, 0, 33);
    chunk(new DataOutputStream(withText), "tEXt", new byte[300]);
    withText.write(file, 33, file.length - 33);
    assertImage(8, 4, argb, false, new PngImg().gid(new BufferedInputStream(new ByteArrayInputStream(withText.toByteArray()), 64)));
    // a file stream has no mark and reset
    Path path = Files.write(dir.resolve("a.png"), file);
    try (InputStream in = new FileInputStream(path.toFile())) {
      assertImage(8, 4, argb, false, new PngImg().gid(in));
    }
  }

  @Test
  void truncatedFileGivesSizeAndTheRowsReadSoFar() throws IOException {
    int w = 8, h = 6;
    int[] argb = new int[w * h];
    // Stored without compression, so bytes cut from the end match whole rows of image data.
    byte[] zdata = zlib(greyNoise(w, h, argb), Deflater.NO_COMPRESSION);
    byte[] file = png(w, h, 0, null, null, zdata);
    // cut off the IEND chunk, the CRC, the zlib checksum, row 5 and 4 bytes of row 4
    int[][] r = gid(Arrays.copyOf(file, file.length - 12 - 4 - 4 - (w + 1) - 4));
    assertArrayEquals(new int[] {w, h}, r[0]);
    // Only the four complete rows, 32 pixels, are compared; the rest of the pixel array is not
    // checked.
    assertArrayEquals(Arrays.copyOf(argb, 4 * w), Arrays.copyOf(r[1], 4 * w));
  }
}
