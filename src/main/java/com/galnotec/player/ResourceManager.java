package com.galnotec.player;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// handles downloading resources, gives clients access to them etc.
public class ResourceManager extends Thread {
  // resource name to object table (String to Resource)
  public Hashtable _resources = new Hashtable();
  private Core core;
  // names of resources to load in order
  private Vector loadQueue = new Vector();
  // the ones in use by a stream that have started downloading
  protected Vector pendingResources = new Vector();
  // files that couldn't be found
  private Vector failedNames = new Vector();
  // image manager
  private Hashtable images = new Hashtable();
  private Hashtable imageRefCounts = new Hashtable();
  // maps names without their numeric prefix to the full file name
  private Hashtable aliases = new Hashtable();
  // all resources (as Resource object)
  private Vector allResources = new Vector();
  
  protected ResourceManager(Core core, Vector zips) {
    this.core = core;
    
    // resource unzipping
    for (Enumeration en = zips.elements(); en.hasMoreElements();) {
      // decrypt the zip
      byte[] bytes = (byte[])en.nextElement();
      // first byte of a zip file is always 'P', anything else is encrypted
      if (bytes[0] != (byte)'P')
        for (int i = 0; i < bytes.length; i++)
          bytes[i] ^= (byte)0xAA;
      
      // unzip it
      try {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
          String fileName = entry.getName();
          // create the resource for this file
          Resource resource = new Resource(core, in, this, fileName);
          // add the name without numeric prefix as alias
          String realName = stripNumericPrefix(fileName);
          if (!realName.equals(fileName))
            aliases.put(realName, fileName);
          _resources.put(fileName, resource);
          resource.download(); // stores data in memory
          
          allResources.addElement(resource);
        } // while
        in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } // for
  }
  
  protected void flushStaleImages() {
    // get rid of unused images
    for (Enumeration en = images.elements(); en.hasMoreElements();) {
      WfImage image = ((WfImage)en.nextElement());
      // two frames back?, then the images are not in use, so let's flush them
      if (image.lastFrameNumber == core.getFrameNumber() - 2)
        image._flush();
    }
  }
  
  public void printMemoryUsageInfo(PrintStream out) {
    reportMemoryUsage(out);
  }
  
  public int getMemoryUsage() {
    return reportMemoryUsage(null);
  }
  
  private int reportMemoryUsage(PrintStream out) {
    int totalMemoryUsage = 0;
    Hashtable resourceMemories = new Hashtable();
    // gather all resources' memory usages
    for (Enumeration en = _resources.keys(); en.hasMoreElements();) {
      String key = (String)en.nextElement();
      Resource resource = (Resource)_resources.get(key);
      if (resource.isComplete()) {
        int value = resource.data.length;
        totalMemoryUsage += value;
        resourceMemories.put(key, new Integer(value));
      }
    }
    
    int totalImageMemoryUsage = 0;
    Hashtable imageMemories = new Hashtable();
    for (Enumeration en = images.keys(); en.hasMoreElements();) {
      String key = (String)en.nextElement();
      WfImage image = (WfImage)images.get(key);
      if (image.getMemoryUsage() > 0) {
        totalImageMemoryUsage += image.getMemoryUsage();
        imageMemories.put(key, new Integer(image.getMemoryUsage()));
      }
    }
    
    // print memory usage
    if (out != null) {
      out.println(descramble(""));
      PlayerTools.printMemoryReport(resourceMemories, 0, out);
      out.println(PlayerTools.cutDecimals(totalMemoryUsage / 1024.0, 2)
          + descramble(""));
      out.println();
      out.println(descramble(""));
      PlayerTools.printMemoryReport(imageMemories, 0, out);
      out.println(PlayerTools.cutDecimals(totalImageMemoryUsage / 1024.0, 2)
          + descramble(""));
    }
    return totalImageMemoryUsage + totalMemoryUsage;
  }
  
  protected static String stripNumericPrefix(String filename) {
    // is there a numeric part to be stripped?
    String path = filename.substring(0, filename.lastIndexOf("") + 1), wffname = filename
        .substring(filename.lastIndexOf("") + 1);
    int i = wffname.indexOf('-');
    // it indeed has
    if (i != -1) {
      String num = wffname.substring(0, i);
      try {
        Long.parseLong(num);
        return path + wffname.substring(i + 1, wffname.length());
      } catch (Exception e) {
        return filename; // nope, let it be as is
      }
    }
    return filename;
  }
  
  // adds an image to be downloaded at some later point in time
  public void addToLoadingQueue(String name) {
    loadQueue.insertElementAt(name, 0);
    // add alias
    String realName = stripNumericPrefix(name);
    if (!realName.equals(name))
      aliases.put(realName, name);
  }
  
  public Enumeration getResources() {
    return allResources.elements();
  }
  
  public Resource getResource(String name) {
    // is there an alias for this name?
    if (aliases.get(name) != null)
      name = (String)aliases.get(name);
    
    Resource resource = (Resource)_resources.get(name);
    if (resource == null) {
      // not known yet, try to create and download it
      resource = createResource(name);
      if (resource == null)
        return null;
      
      new Thread(resource, descramble("")).start();
    }
    // this resources is loading, add it to the one being downloaded
    if (!resource.isComplete() && !pendingResources.contains(resource))
      pendingResources.addElement(resource);
    return resource;
  }
  
  // returns new AWT image loaded from the given (wff) file
  public Image getImage(String name) {
    WfImage wfImage = getWFImage(name);
    if (wfImage == null)
      return null;
    int[] pix = wfImage.getSharedPixels();
    
    // create image from integer array
    DirectColorModel dcm = null;
    if (wfImage.getImageType() == WfImage.TYPE_INT_RGB)
      dcm = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
    else
      dcm = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF,
          0xFF000000);
    
    MemoryImageSource mis = new MemoryImageSource(wfImage.getWidth(), wfImage
        .getHeight(), dcm, pix, 0, wfImage.getWidth());
    return Toolkit.getDefaultToolkit().createImage(mis);
  }
  
  public WfImage getWFImage(String name) {
    // image in memory already?
    WfImage image = (WfImage)images.get(name);
    if (image != null) {
      // increase reference count
      Integer i = (Integer)imageRefCounts.get(name);
      imageRefCounts.put(name, new Integer(i.intValue() + 1));
      
      return new WfImage(image);
    }
    // else add it to the memory
    else if (getResource(name) != null) {
      WfImage img = new WfImage(core, name);
      imageRefCounts.put(name, new Integer(1));
      images.put(name, img);
      return new WfImage(img); // return copy
    } else
      return null;
  }
  
  protected void releaseImage(String name) {
    int referenceCount = ((Integer)imageRefCounts.get(name)).intValue();
    // last reference, let's flush the memory
    if (--referenceCount == 0)
      ((WfImage)images.get(name))._flush();
    imageRefCounts.put(name, new Integer(referenceCount));
  }
  
  private synchronized Resource createResource(String name) {
    try {
      URLConnection con = null;
      if (name.startsWith(descramble(""))) {
        URL url = core.getResourceFolderUrl();
        String param = core.getDisplay().getParameter(descramble(""));
        // other one was manually specified?
        if (param != null)
          url = new URL(param);
        
        con = new URL(url, name.substring(4)).openConnection();
        con.setUseCaches(false);
      }
      else if (name.indexOf(descramble("")) != -1) {
        con = new URL(((Applet)core.getDisplay().getAwtContainer())
            .getCodeBase(), descramble("") + name).openConnection();
      }
      else {
        con = new URL(core.getResourceFolderUrl(), name).openConnection();
      }
      
      Resource resource = new Resource(core, con, this, name);
      _resources.put(name, resource);
      allResources.addElement(resource);
      return resource;
    } catch (Exception e) {
      if (!failedNames.contains(name)) {
        failedNames.addElement(name);
        System.out.println(name + descramble(""));
      }
      return null;
    }
  }
  
  public void run() {
    while (!core.finished) {
      core.sleep(70);
      if (loadQueue.size() > 0) {
        String next = loadQueue.lastElement().toString();
        loadQueue.removeElementAt(loadQueue.size() - 1);
        if (_resources.get(next) == null) {
          Resource resource = createResource(next);
          if (resource != null)
            resource.download();
        }
      }
    } // while
  }
  
  // simple xor string descrambling
  private static String descramble(String s) {
    char[] arr = s.toCharArray();
    for (int i = 0, l = arr.length; i < l; i++)
      switch (i % 5) {
      case 0:
        arr[i] ^= 0x37;
        break;
      case 3:
        arr[i] ^= 0x34;
        break;
      case 1:
        arr[i] ^= 0x7d;
        break;
      case 2:
        arr[i] ^= 0x35;
        break;
      default:
        arr[i] ^= 0x79;
        break;
      }
    return new String(arr);
  }
}
