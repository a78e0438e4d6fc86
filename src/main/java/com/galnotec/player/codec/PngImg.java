/*
 * Decodes a PNG stream into ARGB ints. gid skips the 8-byte header, then reads chunks until IEND.
 * IHDR sets the size, the colour type and the bytes per pixel, and PLTE and tRNS build an RGBA
 * palette. The IDAT data is inflated across consecutive IDAT chunks, unfiltered row by row, and
 * converted to pixels, with a separate alpha array when the format has alpha. Any exception ends
 * decoding, and whatever has been decoded is still returned.
 */
package com.galnotec.player.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngImg {

  /**
   * Results: pixels holds 0xAARRGGBB values, and alpha stays null unless the colour type or a tRNS
   * chunk supplies alpha.
   */
  public int[] pixels, alpha;
  public int width;
  
  /**
   * The chunk codes are the four ASCII letters of each PNG chunk name packed big-endian. The
   * colour type and filter codes are the values defined by PNG.
   */
  private final int
    chunkTypeIHDR = 0x49484452,
    chunkTypePLTE = 0x504c5445,
    chunkTypeIDAT = 0x49444154,
    chunkTypeIEND = 0x49454e44,
    chunkTypetRNS = 0x74524e53,
    colorTypeGray = 0,
    colorTypeRGB = 2,
    colorTypeIndexed = 3,
    colorTypeGrayAlpha = 4,
    colorTypeRGBA = 6,
    filterNone = 0,
    filterSub = 1,
    filterUp = 2,
    filterAverage = 3,
    filterPaeth = 4;
  
  /**
   * One entry per colour, holding R, G, B and alpha bytes; alpha defaults to 255.
   */
  private byte palette[][];
  private int bytesPerPixel = 0, colorType = 0, height = 0;
  private boolean hasAlpha = false;

  public int[][] gid(InputStream in) {
    byte[] test = {},
      buffer = new byte[8];
    try {
      // Reads the 8-byte file header without checking it.
      in.read(buffer);
      while (true) {
        // readChunk returns false only after IEND.
        if (!readChunk(in))
          return new int[][] {{width, height}, pixels, alpha};
      }
    } catch (Exception e) {
      if (!new String(buffer).equals(new String(test)))
        System.out.println(decrypt(""));
      e.printStackTrace();      
      return new int[][] {{width, height}, pixels, alpha};
    }
  }

  static final int readInt(InputStream in) throws IOException {
    // Big-endian. At end of stream every read returns -1, so the result is -1, which readChunk
    // rejects as a negative length.
    return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
  }

  private final boolean readChunk(InputStream in) throws IOException {
    int length = readInt(in);
    int chunkType = readInt(in);

    if (length < 0) throw new IOException(decrypt(""));
    
    switch (chunkType) {    
      case (chunkTypeIHDR):
        width = readInt(in);
        height = readInt(in);
        
        // Also bounds width so that width*4+4, the longest row buffer, cannot overflow an int.
        if (width <= 0 || height <= 0
            || (long) width * height > Integer.MAX_VALUE
            || width > (Integer.MAX_VALUE - 4) / 4)
          throw new IOException("Invalid image dimensions");
        
        pixels = new int[width*height];
        int m = in.read();
        // Only 8-bit samples are accepted.
        if (m != 8) throw new IOException(decrypt(""));

        colorType = in.read();
        // Skips the compression and filter method bytes. The interlace byte must be 0, because
        // rows are decoded strictly in order.
        in.read();
        in.read();
        m = in.read();
        if (m != 0) throw new IOException(decrypt(""));
        
        switch (colorType) {
          case colorTypeGray:
            bytesPerPixel = 1;
            break;
          case colorTypeIndexed:
            bytesPerPixel = 1;
            break;
          case colorTypeRGB:
            bytesPerPixel = 3;
            break;
          case colorTypeRGBA:
            bytesPerPixel = 4;
            hasAlpha = true;
            break;
          case colorTypeGrayAlpha:
            bytesPerPixel = 2;
            hasAlpha = true;
            break;
          default:
            throw new IOException(decrypt(""));
        }
        
        break;
      case (chunkTypePLTE):
        // Each 3-byte RGB entry is widened to 4 bytes with full alpha.
        palette = new byte[length / 3][4];
        for (int i = 0, c = 0; i < length; i += 3) {
          palette[c][0] = (byte) in.read();
          palette[c][1] = (byte) in.read();
          palette[c][2] = (byte) in.read();
          palette[c++][3] = (byte) 255;
        }
        break;
      case (chunkTypetRNS):
        switch (colorType) {
          case colorTypeIndexed:
            if (palette == null) throw new IOException("Missing palette");
            hasAlpha = true;
            // Alpha values beyond the palette length are read and dropped. For the other colour
            // types the chunk is skipped.
            for (int i = 0; i < length; i++) {
              byte a = (byte) in.read();
              if (i < palette.length)
                palette[i][3] = a;
            }
            break;
          default:            
            skip(in, length);
            break;
        }
        break;
      case (chunkTypeIDAT):
        // IdatIs continues with following IDAT chunks whenever the inflater needs more data
        IdatIs idatIs = new IdatIs(in, length);
        Inflater inflater = new Inflater();
        InflaterInputStream _in = new InflaterInputStream(idatIs, inflater, 4096);
        // Each row buffer starts with bytesPerPixel zero bytes, so index t = i - bytesPerPixel
        // reads 0 at the left edge, as PNG filtering requires.
        int lineLen = width * bytesPerPixel + bytesPerPixel,
          decodeOffs = bytesPerPixel,
          pixOffs = 0;
        // line0 holds the previous unfiltered row and starts as all zeros, so Up, Average and
        // Paeth see zeros above the first row.
        byte line0[] = new byte[lineLen],
          line1[] = new byte[lineLen];
        
        // Created only when alpha is known and not already present.
        if (hasAlpha && alpha == null) {
          alpha = new int[pixels.length];
        }

        while (pixOffs < pixels.length) {
          // Each row starts with its filter byte.
          int filter = _in.read();
          
          // Inflater reads may return fewer bytes than asked for, so this loop repeats until the
          // row is full.
          for (int n = decodeOffs + _in.read(line1, decodeOffs, line1.length - decodeOffs);
              n < line1.length;
              n += _in.read(line1, n, line1.length - n));
          
          switch (filter) {
            case filterNone:
              break;
            // Sub adds the byte one pixel to the left, and byte addition wraps modulo 256 as PNG
            // requires.
            case filterSub:
              for (int i = decodeOffs, t = 0; i < lineLen; i++, t++)
                line1[i] += line1[t];
              break;
            case filterUp:
              for (int i = decodeOffs; i < lineLen; i++)
                line1[i] += line0[i];
              break;
            // Average adds floor((left + up) / 2) using unsigned values, e.g. left 200 and up 101
            // add 150.
            case filterAverage:
              for (int i = decodeOffs, t = 0; i < lineLen; i++, t++)
                line1[i] = (byte) ((line1[i] & 0xff) + ((line1[t] & 0xff) + (line0[i] & 0xff)) / 2);
              break;
            case filterPaeth:
              for (int i = decodeOffs, t = 0; i < lineLen; i++, t++)
                line1[i] += paethPredictor((line1[t] & 0xff), (line0[i] & 0xff), (line0[t] & 0xff));
              break;
            default:
          }
          

          // The unfiltered row becomes the "up" row for the next one.
          System.arraycopy(line1, 0, line0, 0, lineLen);
          

          int i = decodeOffs;
          switch (colorType) {
            case colorTypeGray:
              for (int x = 0; x < width; x++) {
                int gray = line1[i++] & 0xff;
                // A gray byte g expands to opaque 0xFFgggggg.
                pixels[pixOffs++] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
              }
              break;
            case colorTypeRGB:
              for (int x = 0; x < width; x++) {
                // Example: bytes 12 34 56 (hex) become 0xFF123456.
                pixels[pixOffs] = 0xff000000 | ((line1[i++] & 0xff) << 16);
                pixels[pixOffs] |= ((line1[i++] & 0xff) << 8);
                pixels[pixOffs++] |= (line1[i++] & 0xff);
              }
              break;
            case colorTypeRGBA: {
              for (int x = 0; x < width; x++) {
                pixels[pixOffs] = (line1[i++] & 0xff) << 16;
                pixels[pixOffs] |= (line1[i++] & 0xff) << 8;
                pixels[pixOffs] |= (line1[i++] & 0xff);
                int a = (line1[i++] & 0xff);
                pixels[pixOffs] |= (a << 24);
                alpha[pixOffs++] = a;
              }
              break;
            }
            case colorTypeGrayAlpha: {
              for (int x = 0; x < width; x++) {
                int gray = line1[i++] & 0xff;
                int a = line1[i++] & 0xff;
                pixels[pixOffs] = (a << 24) | (gray << 16) | (gray << 8) | gray;
                alpha[pixOffs++] = a;
              }
              break;
            }
            case colorTypeIndexed: {
              // Pixels are built with |=, which relies on the array being freshly zeroed when IHDR
              // allocated it.
              for (int x = 0; x < width; x++) {
                int c = line1[i++] & 0xff;
                if (palette == null || c >= palette.length)
                  throw new IOException("Invalid palette index");
                pixels[pixOffs] |= (palette[c][0] & 0xff) << 16;
                pixels[pixOffs] |= (palette[c][1] & 0xff) << 8;
                pixels[pixOffs] |= (palette[c][2] & 0xff);
                if (hasAlpha) {
                  int a = palette[c][3] & 0xff;
                  alpha[pixOffs] = a;
                  pixels[pixOffs] |= a << 24;
                } else
                  pixels[pixOffs] |= 0xff000000;
                pixOffs++;
              }
              break;
            }
          }
        }
        // Frees the inflater's native memory once every row has been decoded.
        inflater.end();
        break;
      case (chunkTypeIEND): {
        // Skips the IEND checksum, then stops the chunk loop.
        skip(in, 4);
        return false;
      }
      default:
        // Unknown chunks, such as text or gamma, are skipped by their length.
        skip(in, length);
        break;      
    }
    // Skips the 4-byte CRC that follows each chunk.
    skip(in, 4);
    return true;
  }

  // in.skip may skip fewer bytes than asked for; skips on until all are skipped or the stream ends
  private static void skip(InputStream in, long n) throws IOException {
    while (n > 0) {
      long skipped = in.skip(n);
      if (skipped <= 0) {
        if (in.read() < 0)
          return;
        skipped = 1;
      }
      n -= skipped;
    }
  }

  /**
   * Picks whichever of left (a), up (b) or upper-left (c) is closest to a + b - c, preferring a,
   * then b, on ties. Example: a=10, b=20, c=15 gives p=15 and distances 5, 5, 0, so c is returned.
   */
  private int paethPredictor(int a, int b, int c) {
    int p = (a + b - c), pa = p - a, pb = p - b, pc = p - c;
    if (pa < 0)
      pa = -pa;
    if (pb < 0)
      pb = -pb;
    if (pc < 0)
      pc = -pc;
    if (pa <= pb && pa <= pc)
      return a;
    else if (pb <= pc)
      return b;
    return c;
  }
  
        /**
         * Same position-keyed XOR as in WfImage, with a different set of five values.
         */
        private static String decrypt(String str){
                char[] c = str.toCharArray();
                for (int i = 0; i < c.length; i++) {
                        switch (i % 5) {
                                case 0: c[i] = (char) (c[i] ^ 65);
                                        break;
                                case 1: c[i] = (char) (c[i] ^ 18);
                                        break;
                                case 2: c[i] = (char) (c[i] ^ 67);
                                        break;
                                case 3: c[i] = (char) (c[i] ^ 78);
                                        break;
                                default:        c[i] = (char) (c[i] ^ 1);
                        }
                }
                return new String(c);
        }
}
