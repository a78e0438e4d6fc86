package com.galnotec.player;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

// Misc functions used by the player
public class PlayerTools {
  
  protected static void printMemoryReport(Hashtable usages, int minBytes,
      PrintStream out) {
    Hashtable memories = (Hashtable)usages.clone();
    String maxKey;
    int maxValue;
    while (!memories.isEmpty()) {
      // locate the biggest resource
      maxKey = null;
      maxValue = -1;
      for (Enumeration en = memories.keys(); en.hasMoreElements();) {
        String key = (String)en.nextElement();
        int value = ((Integer)memories.get(key)).intValue();
        if (value >= minBytes) {
          if (value > maxValue) {
            maxValue = value;
            maxKey = key;
          }
        } else
          memories.remove(key);
      }
      
      // if found print it
      if (maxKey != null) {
        out.println(cutDecimals(maxValue / 1024.0, 2) + descramble("")
            + ResourceManager.stripNumericPrefix(maxKey) + ""
            + maxKey + "");
        // remove it from the table so that it is iterated over only one time
        memories.remove(maxKey);
      }
    } // while
  }
  
  // rounds a double value by the amount specified in dec
  public static double cutDecimals(double value, int dec) {
    double d = Math.pow(10, dec);
    return Math.round(value * d) / d;
  }
  
  // used to load an Image into an int array
  protected static void grabPixels(Image image, int[] pixels, Rectangle r) {
    // grab the raw color data
    PixelGrabber pg = new PixelGrabber(image, 0, 0, r.width, r.height, pixels,
        0, r.width);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  
  // fills a rect in a pixel buffer (optimized loop)
  public static final void fillRect(int[] pixels, Rectangle rect,
      int pixelBufferWidth, int color) {
    // loop through all scanlines
    for (int i = 0, l = rect.height; i < l; i++) {
      int offset = (rect.x + (rect.y + i) * pixelBufferWidth) - 1;
      int endOffset = offset + rect.width - 8;
      while (offset < endOffset) {
        pixels[++offset] = color;
        pixels[++offset] = color;
        pixels[++offset] = color;
        pixels[++offset] = color;
        pixels[++offset] = color;
        pixels[++offset] = color;
        pixels[++offset] = color;
        pixels[++offset] = color;
      }
      while (offset < endOffset + 8)
        pixels[++offset] = color;
    }
  }
  
  // is this java 1.1 ?
  public static final boolean _isJava11 = System.getProperty(descramble(""))
      .startsWith(descramble(""));
  
  // string scrambling/encryption
  private static String descramble(String s) {
    char[] arr = s.toCharArray();
    for (int i = 0, l = arr.length; i < l; i++)
      switch (i % 5) {
      case 0:
        arr[i] ^= 0x3f;
        break;
      case 3:
        arr[i] ^= 0x29;
        break;
      case 1:
        arr[i] ^= 0x45;
        break;
      case 2:
        arr[i] ^= 0x3b;
        break;
      default:
        arr[i] ^= 0x79;
        break;
      }
    return new String(arr);
  }
}
