/*
 * Static helpers that need Java 2 AWT and Swing APIs: running work on the AWT event thread,
 * reporting the JVM's heap limit in an error dialog, and drawing into a WfImage's pixel array
 * through a BufferedImage. They also switch Graphics2D antialiasing hints and cast generic
 * MouseEvents to MouseWheelEvent to pass wheel input on. Every dialog string goes through
 * descramble before it is shown.
 */
package com.galnotec.player;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.JOptionPane;

// code that is incompatible with JDK 1.1
public final class Java2Code {
  
  /**
   * On the dispatch thread r runs at once; from any other thread it is only queued, so the call
   * can return before r has run.
   */
  protected static void runOnEventThread(Runnable r) {
    if (EventQueue.isDispatchThread())
      r.run();
    else
      try {
        EventQueue.invokeLater(r);
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
  
  protected static boolean isEventDispatchThread() {
    return EventQueue.isDispatchThread();
  }
  
  protected static void showMemoryDialog(Component parent) {
    // The heap limit in bytes is divided by 1024*1024 and rounded up, so 67,108,865 bytes is shown
    // as 65.
    JOptionPane.showMessageDialog(parent, descramble("")
    + (int)Math.ceil(Runtime.getRuntime().maxMemory() / (1024 * 1024.0))
    + descramble(""), descramble(""), JOptionPane.ERROR_MESSAGE);
  }
  
  // converts a WfImage to 2d Graphics
  protected static Graphics createGraphicsFromImage(WfImage image) {
    DirectColorModel dcm = null;
    if (image.getImageType() == WfImage.TYPE_INT_ARGB)
      dcm = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF,
          0xFF000000);
    else
      dcm = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
    
    // DataBufferInt wraps the pixel array itself, so drawing through the returned Graphics changes
    // the WfImage's pixels directly.
    DataBuffer db = new DataBufferInt(image.getPixels(), image
        .getPixels().length);
    
    int[] bitMasks = null;
    if (image.getImageType() == WfImage.TYPE_INT_ARGB)
      bitMasks = new int[] { 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000 };
    else
      bitMasks = new int[] { 0x00FF0000, 0x0000FF00, 0x000000FF };
    
    // The scanline stride is the image width, so the pixel array must hold at least width*height
    // ints.
    WritableRaster raster = Raster.createWritableRaster(
        new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, image
            .getWidth(), image.getHeight(), image.getWidth(),
            bitMasks), db, new Point(0, 0));
    BufferedImage bimg = new BufferedImage(dcm, raster, false, null);
    return bimg.createGraphics();
  }
  
  /**
   * The Graphics must really be a Graphics2D, or the cast throws ClassCastException.
   */
  protected static void setAntialiasing(boolean aaOn, Graphics graphics) {
    if (aaOn) {
      ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      ((Graphics2D)graphics).setRenderingHint(
          RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    } else {
      ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_OFF);
      ((Graphics2D)graphics).setRenderingHint(
          RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
  }
  
  /**
   * These wheel helpers cast without checking, so a MouseEvent that is not a MouseWheelEvent
   * throws ClassCastException.
   */
  protected static void forwardWheelToArea(MouseEvent event, AwtArea target) {
    target.handleMouseWheel((MouseWheelEvent)event);
  }
  
  protected static void forwardWheelToWob(MouseEvent event, Wob target) {
    target.processMouseWheelEvent((MouseWheelEvent)event);
  }
  
  protected static int getWheelRotation2(MouseEvent event) {
    return ((MouseWheelEvent)event).getWheelRotation();
  }
  
  // string scrambling
  private static String descramble(String s) {
    char[] arr = s.toCharArray();
    // Each char is XORed with one of five keys chosen by its index mod 5, so applying descramble
    // twice gives back the input.
    for (int i = 0, l = arr.length; i < l; i++)
      switch (i % 5) {
      case 0:
        arr[i] ^= 0x1F;
        break;
      case 3:
        arr[i] ^= 0x40;
        break;
      case 1:
        arr[i] ^= 0x37;
        break;
      case 2:
        arr[i] ^= 0x08;
        break;
      default:
        arr[i] ^= 0x68;
        break;
      }
    return new String(arr);
  }
}
