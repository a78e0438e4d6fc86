/*
 * Holds an image as one int per pixel, with a type code that says whether the top byte carries
 * alpha. The pixels come from one of three places: an array passed in, an array allocated on first
 * use (with a fill colour applied then if one is pending), or a named resource that is decoded the
 * first time its size, type or pixels are asked for. A child built on a parent reads the parent's
 * array through getSharedPixels. The first mutating call on the child runs detachFromParent, which
 * gives the child its own copy and releases the resource name. _setTypeToRGBIfOpaque later narrows
 * ARGB to RGB when every alpha byte is 0xff.
 */
package com.galnotec.player;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;

public class WfImage
{
  public static final int TYPE_INT_RGB = 1;
  
  
  /**
   * Marks pixels whose top byte is alpha; loadResource and setAlphaFromBlueMask switch to it
   * before writing alpha.
   */
  public static final int TYPE_INT_ARGB = 0;
  
  public static final int _TYPE_INT_ARGB_PRE = 2;
  private int[] pixels = null;
  private com.galnotec.player.WfImage parent = null;
  /**
   * -1 means the size is not yet known; getWidth, getHeight and getImageType use -1 on a resource
   * image to start loadResource.
   */
  private int width = -1;
  private int height = -1;
  private Core core;
  /**
   * Set to the core's frame number each time getSharedPixels hands out the array.
   */
  protected int lastFrameNumber = -1;
  private com.galnotec.player.WfGraphics graphics = null;
  private int fillColor;
  /**
   * A fill requested before the array exists is stored here and applied when ensurePixels
   * allocates the array.
   */
  private boolean filled = false;
  private int imageType = TYPE_INT_RGB;
  
  private String resourceName = null;
  private boolean loadFromResource = false;

  /**
   * Caches the parameter type for the reflective decoder call, so it is looked up by name only
   * once.
   */
  static Class cachedClass;

  
  /**
   * Width stays -1 and pixels stay null until a getter or getPixels triggers loadResource.
   */
  protected WfImage(Core core, String resourceName) {        
    this.core = core;    
    this.resourceName = resourceName;    
    this.loadFromResource = true;
  }
  
  /**
   * Copies the parent's fields when built, but the getters still read the parent, so a parent that
   * is not yet loaded is loaded on demand.
   */
  protected WfImage(com.galnotec.player.WfImage parent)
  {      
      this.parent = parent;
      this.core = parent.core;
      this.width = parent.width;
      this.height = parent.height;  
    this.imageType = parent.imageType;  
      this.resourceName = parent.resourceName;
  }
  
  public WfImage(int[] pixels, int w, int h, Core core, int imageType) {        
    this.pixels = pixels;
    this.width = w;
    this.height = h;
        this.core = core;    
        this.imageType = imageType;
  }  

  public WfImage(int w, int h, Core core, int imageType) {        
    this.width = w;
    this.height = h;
    this.core = core;    
    this.imageType = imageType;
  }    
  
  /**
   * Does nothing and returns true unless this is an unloaded resource image. Returns false if the
   * resource is missing or decoding throws. The type is set to ARGB first, and step 109 may narrow
   * it again.
   */
  private boolean loadResource() {
    if (loadFromResource && pixels == null) {
      _setImageType(TYPE_INT_ARGB);
      Resource resource = core._getResourceManager().getResource(resourceName);   
            // A missing resource prints its name and fails. Otherwise the method polls isComplete
            // every 10 ms through core.sleep before reading the data.
            if (resource == null) {                                                     
              System.out.println(resourceName+decrypt(""));
              return false;
            }
            else {
                while (resource.isComplete() == false) core.sleep(10);
            byte data[] = resource.data;                    

            try {     
              // When the name suffix and a runtime check match, a decoder class is loaded by name
              // and called by reflection on the bytes. Its int[][] result is read as {{width,
              // height}, pixels, alpha-or-null}.
              if (resourceName.toLowerCase().endsWith(decrypt("")) && 
                  ((System.getProperty(decrypt("")).startsWith(decrypt("")) || PlayerTools._isJava11)))              
              {  
                Object decoder = Class.forName(decrypt("")).newInstance();  
                Class params[] = {cachedClass == null ? (cachedClass = loadClass(decrypt(""))) : cachedClass};
                int ret[][] =  (int [][]) decoder.getClass().getMethod(decrypt(""), params).invoke(decoder, new Object[] {new ByteArrayInputStream(data)});            
                pixels = ret[1];                                                     
                int[] alpha = ret[2];
                if (alpha != null)                   
                  for (int i = 0; i < pixels.length; i++)
                    pixels[i] = pixels[i] & 0x00ffffff |
                      (alpha[i] & 0x000000ff) << 24;
                                                    
                width = ret[0][0];
                height = ret[0][1];                
                imageType = TYPE_INT_ARGB;         
              }    
              else {
                // Fallback decoding through the AWT toolkit.
                java.awt.Image img = java.awt.Toolkit.getDefaultToolkit().createImage(data);           
                
                java.awt.MediaTracker tracker = new java.awt.MediaTracker(core.getDisplay().getAwtContainer());
                tracker.addImage(img, 0);
                // Blocks until the image has loaded, so the width and height read next are real
                // values rather than -1.
                tracker.waitForID(0);  
                
                this.width = img.getWidth(core.getDisplay().getAwtContainer());  
                this.height = img.getHeight(core.getDisplay().getAwtContainer());
                
                this.pixels = new int[width * height];              
                PlayerTools.grabPixels(img, this.pixels, new java.awt.Rectangle(0, 0, this.width, this.height));
              }                            
              // Runs after both decoding paths, so a fully opaque image ends up as RGB.
              _setTypeToRGBIfOpaque();                            
            } 
            catch (Exception e) {     
              e.printStackTrace();              
              return false;
            }
      }
      
    }
        
    return true;
  }
  
  /**
   * Copies the low (blue) byte of each mask pixel into the alpha byte of the pixels inside rect,
   * stretching the mask to fit rect. rect.width and rect.height are divisors and must be nonzero.
   * This image is detached and set to ARGB even when the mask turns out to be unusable.
   */
  public void setAlphaFromBlueMask(com.galnotec.player.WfImage mask, java.awt.Rectangle rect) {
    detachFromParent();    
    _setImageType(TYPE_INT_ARGB);
        
      int[] pix = getPixels();
      int w = getWidth();
            
      if (mask == null || mask._pixelsInitiated() == false) return;
      
      int[] maskPixels = mask.getSharedPixels();
      
      int imgW = mask.getWidth();
      int rectW = rect.width;
      int rectH = rect.height;   
      int imgH = mask.getHeight();
      
      // 16.16 fixed-point step through the mask per destination pixel
      int scaleW = imgW * 0x10000 / rectW;
      // Example: a mask 50 wide over a rect 100 wide gives scaleW = 50*65536/100 = 32768, i.e.
      // 0.5, so each mask column feeds two destination columns.
      int scaleH = imgH * 0x10000 / rectH;
      
      int destX = 0;
      int destY = 0;
      
      int fy = destY * 0x10000;
      
      for (int y = rect.y; y < rect.y + rect.height; y++) {                      
    // idx1 is the start of destination row y, and idx2 is the start of the mask row chosen by the
    // integer part of fy.
    int idx1 = destX + (destY + y) * w;
    int idx2 = (fy >> 16) * imgW + 0;        
    int fp = 0;
        // Rows outside the image are skipped, but fy still advances so the mask rows stay aligned
        // with rect.
        if (y < 0 || y >= height) { fy += scaleH; continue; }
        
        int x0 = rect.x;
        int x1 = Math.min(width, rect.x + rect.width);
        
        // A rect that starts left of the image advances fp by the clipped columns, so x = 0
        // samples the matching mask column.
        if (x0 < 0) {
          fp -= scaleW * x0;
          x0 = 0;
        }
        
        for (int x = x0; x < x1; x++) {                           
          // Shifting left by 24 keeps only the mask's low byte, so its blue value becomes the
          // alpha.
          pix[idx1 + x] = (pix[idx1 + x] & 0x00ffffff) |
                        ((maskPixels[idx2 + (fp >> 16)]) << 24);    
          fp += scaleW;
        }
        
        fy += scaleH;
      }
    }
  
  public void setAlphaFromBlueMask(com.galnotec.player.WfImage mask) {
    setAlphaFromBlueMask(mask, new java.awt.Rectangle(0, 0, getWidth(), getHeight()));
  }
    
  public com.galnotec.player.WfImage _getCompatibleTmpImage() {      
    // Wraps an array obtained from core._getTmpIntArray with this image's size and type.
    return new com.galnotec.player.WfImage(core._getTmpIntArray(getWidth() * getHeight()), getWidth(), getHeight(), core, getImageType());
  }
  
  /**
   * Example: an ARGB image whose pixels all have top byte 0xff becomes RGB, while a single 0x7f
   * top byte keeps it ARGB and stops the scan.
   */
  public void _setTypeToRGBIfOpaque() {   
    detachFromParent();
    
    if (imageType == TYPE_INT_ARGB && pixels != null) {   
      imageType = TYPE_INT_RGB;
      for (int i = 0; i < pixels.length; i++) 
        if ((pixels[i] & 0xff000000) != 0xff000000) {          
          imageType = TYPE_INT_ARGB;
          return;
        }
    } 
    else
    if (pixels == null && filled && ((fillColor & 0xff000000) == 0xff000000)) {   
      imageType = TYPE_INT_RGB;
    }
    
  }
  
  public int getImageType() {               
    if (parent != null) 
      return parent.getImageType();
    else {
      // Asking for the type of an unloaded resource image loads it first, because loading can
      // change the type.
      if (loadFromResource && width == -1)
        loadResource();
      return imageType;
    }
  }
    
  public void _setImageType(int type) {   
    detachFromParent();
    this.imageType = type;
  }
  
  /**
   * Without an array, only the colour is recorded. This avoids allocating width*height ints for a
   * plain fill until the pixels are needed.
   */
  public void _fill(int color) {  
    detachFromParent();    
    
    if (pixels == null) {
      filled = true;
      fillColor = color;
      return;
    }
    
    int s = width * height;
    for (int i = 0; i < s; i++) 
      pixels[i] = color;
    
    // The colour is now in the array, so ensurePixels must not apply it again.
    filled = false;
  }
    
  /**
   * Uses the same index in both arrays. img must therefore have this image's width, and rect must
   * lie inside both images. Example: with width 100, rect (10,5,3,2) copies indices 510–512 and
   * 610–612.
   */
  public void _copyRectFromCompatibleImage(com.galnotec.player.WfImage img, java.awt.Rectangle rect) {
    detachFromParent();
    
    int pixs[] = img.getPixels();            
    int buff[] = getPixels();    
        
    int lastY = rect.y + rect.height - 1;
    
    for (int y = rect.y; y <= lastY; y++) {
      int i0 = y * width + rect.x;
      int i1 = i0 + rect.width - 1;    
      for (int i = i0; i <= i1; i++) 
        buff[i] = pixs[i];
    }                
  }
  
  /**
   * A child only makes sure the parent is loaded and refreshes its size and type; its own array
   * stays null, and getSharedPixels reads the parent's.
   */
  private void ensurePixels() {
    if (pixels == null) {      
      if (loadFromResource)
        loadResource();
      else 
      if (parent != null) {
        parent.loadResource();
        this.width = parent.width;
        this.height = parent.height;  
        this.imageType = parent.imageType;      
      }    
      else {        
        // A plain image gets its array here, then any pending fill is applied.
        pixels = new int[width * height];
        if (filled) {
          _fill(fillColor);
        }
      }
    }            
  }
    
  public int[] getPixels() { 
    detachFromParent();            
    ensurePixels();            
    return pixels;
  }
  
  /**
   * Copy-on-write: the parent's array is cloned so later writes cannot change the parent or its
   * other children.
   */
  private void detachFromParent() {
    if (parent != null) {      
      int[] arr = parent.getSharedPixels();                  
      int new_arr[] = new int[arr.length];
      System.arraycopy(arr, 0, new_arr, 0, arr.length);
      pixels = new_arr;
      width = parent.width;
      height = parent.height;
      imageType = parent.imageType;
      
      // The child drops its claim on the resource by name, then clears the parent and name so this
      // runs only once.
      core._getResourceManager().releaseImage(resourceName);            
      parent = null;
      resourceName = null;
    }
  }

  /**
   * A resource image drops its pixels so the next access decodes them again. A child releases its
   * resource name but keeps its link to the parent.
   */
  public void _flush() 
  {
    if (loadFromResource)
      pixels = null;
    else
    if (parent != null) 
      core._getResourceManager().releaseImage(resourceName);            
  }
    
  /**
   * Returns the parent's array without copying, so callers must not write to it.
   */
  protected int[] getSharedPixels() {
    ensurePixels();
    if (core != null)
    lastFrameNumber = core.getFrameNumber();    
    
    if (parent != null)
      return parent.getSharedPixels();
    else 
      return pixels;
  }
  
  public int getWidth() {        
    if (parent != null) {
    if (parent.width == -1)
      parent.loadResource();
      return parent.width;
    }
    // An unloaded resource image is decoded on the first size query.
    if (loadFromResource && width == -1)
      loadResource();
    return width;
  }
  
  public int getHeight() {   
    if (parent != null) {
      if (parent.height == -1)
        parent.loadResource();
      return parent.height;
    }
    if (loadFromResource && height == -1)
      loadResource();
    return height;
  }

  /**
   * Counts 4 bytes per int. A child still sharing its parent reports 0.
   */
  public int getMemoryUsage() {    
    if (pixels != null)
    return pixels.length * 4;
    else
      return 0;
  }
  
  /**
   * A resource-backed image counts as initiated even before it is decoded.
   */
  public boolean _pixelsInitiated() {
    return pixels != null || resourceName != null;
  }    
  
  protected boolean hasParent() {
    return parent != null;
  }
  
  public com.galnotec.player.WfGraphics _getGraphics() {    
    detachFromParent();    
    if (graphics == null)
      graphics = new com.galnotec.player.WfGraphics(this, core);    
    return graphics;
  }
  
  /**
   * Builds a new RGB image whose pixel values are this image's alpha bytes (0–255). A child
   * delegates to its parent.
   */
  public com.galnotec.player.WfImage _createAlpha() {    
    if (parent != null) 
      return parent._createAlpha();
    else {
      ensurePixels();
        
        int alpha[] = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {                    
          // The unsigned shift moves alpha to the low byte, e.g. 0x80FFFFFF gives 128.
          alpha[i] = pixels[i] >>> 24;
        }
        
        return new com.galnotec.player.WfImage(alpha, width, height, core, WfImage.TYPE_INT_RGB);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  

        /**
         * XORs each character with one of five fixed values chosen by its position modulo 5.
         * Applying it twice returns the input.
         */
        private static String decrypt(String str){
                char[] c = str.toCharArray();
                for (int i = 0; i < c.length; i++) {
                        switch (i % 5) {
                                case 0: c[i] = (char) (c[i] ^ 24);
                                        break;
                                case 1: c[i] = (char) (c[i] ^ 94);
                                        break;
                                case 2: c[i] = (char) (c[i] ^ 21);
                                        break;
                                case 3: c[i] = (char) (c[i] ^ 19);
                                        break;
                                default:        c[i] = (char) (c[i] ^ 2);
                        }
                }
                return new String(c);
        }
}
