package com.galnotec.player;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Vector;

// represents a resource, you can get an InputStream on the resource (shows it
// progressively as download procedes)
// and get info on it.
public class Resource implements Runnable {
  private InputStream input = null;
  private URLConnection connection = null;
  private ResourceManager manager;
  private Vector streams = new Vector();
  private Core core;
  private String fileName;
  private int size = -2;
  // downloaded content
  protected byte[] data;
  protected int loadedBytes;
  private boolean complete = false;
  // maximum number of bytes to load
  protected static int maxBytes = Integer.MAX_VALUE;
  
  // constructor used for reading streams from files
  protected Resource(Core core, InputStream input, ResourceManager manager,
      String fileName) {
    this(core, manager, fileName);
    this.input = input;
  }
  
  // constructor used for reading streams from network
  protected Resource(Core core, URLConnection connection,
      ResourceManager manager, String fileName) throws IOException {
    this(core, manager, fileName);
    this.connection = connection;
    this.input = connection.getInputStream();
  }
  
  private Resource(Core core, ResourceManager manager, String fileName) {
    this.core = core;
    this.manager = manager;
    this.fileName = fileName;
    data = new byte[2048];
  }
  
  public int getSize() {
    if (isComplete())
      return data.length;
    else if (connection != null) {
      // figure out the resource size
      if (size == -2) {
        try {
          size = connection.getContentLength();
        } catch (Exception e) {
          size = -1;
        }
      }
      return size;
    } else
      return -1;
  }
  
  public double getProgress() {
    if (isComplete())
      return 100;
    else if (getSize() != -1)
      return 100.0 * loadedBytes / getSize();
    else
      return 0;
  }
  
  public boolean isComplete() {
    return complete;
  }
  
  protected void removeStream(InputStream stream) {
    streams.removeElement(stream);
    // this resource has nothing loading, don't load it anymore
    if (streams.size() == 0)
      manager.pendingResources.removeElement(this);
  }
  
  public ResourceInputStream getInputStream() {
    // fast implementation if download complete
    if (complete)
      return new ResourceInputStream(data);
    else {
      ResourceInputStream stream = new ResourceInputStream(this);
      streams.addElement(stream);
      return stream;
    }
  }
  
  public Image getImage() {
    return manager.getImage(fileName);
  }
  
  public String getFileName() {
    return fileName;
  }
  
  public WfImage getWfImage() {
    return manager.getWFImage(fileName);
  }
  
  protected void download() {
    try {
      if (input == null)
        input = new BufferedInputStream(connection.getInputStream());
      int read = 0;
      
      while ((read = input.read(data, loadedBytes, 2048)) != -1) {
        // fast finish
        if (core.finished)
          return;
        // reached the size limit
        if (loadedBytes > maxBytes)
          return;
        // manager wants it "flushed out of memory"
        while (!manager.pendingResources.contains(this))
          if (manager.pendingResources.size() > 0)
            core.sleep(100);
          else
            break;
        
        // expand the array if it gets too small
        if (loadedBytes + read + 2048 > data.length) {
          byte[] tmp = new byte[data.length * 2];
          System.arraycopy(data, 0, tmp, 0, data.length);
          data = tmp;
        }
        
        loadedBytes += read;
      } // while
      
      // trim the array to the loaded size
      byte[] tmp = new byte[loadedBytes];
      System.arraycopy(data, 0, tmp, 0, loadedBytes);
      data = tmp;
      
      complete = true; // download complete
      manager.pendingResources.removeElement(this);
      streams.removeAllElements(); // remove listeners
      // close stream
      if (connection != null)
        input.close();
      // prevent memory leaks
      connection = null;
      input = null;
    } catch (Exception e) {
      e.printStackTrace();
      // end the readers' wait: they get the bytes loaded so far, then the end
      data = java.util.Arrays.copyOf(data, loadedBytes);
      complete = true;
      manager.pendingResources.removeElement(this);
    }
  }
  
  public void run() {
    download();
  }
}
