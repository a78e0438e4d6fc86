package com.galnotec.player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// input stream linked to a resource (shows it as it downloads)
public class ResourceInputStream extends InputStream {
  private Resource resource;
  private int position = 0;
  // set when the resource was already complete; reads then come straight
  // from the byte array
  private ByteArrayInputStream buffer = null;
  protected int bufferSize;
  private boolean buffering;
  
  protected ResourceInputStream(Resource resource) {
    this.resource = resource;
  }
  
  protected ResourceInputStream(byte[] buffer) {
    this.buffer = new ByteArrayInputStream(buffer);
  }
  
  public int available() {
    if (buffer != null)
      return buffer.available();
    else
      return resource.loadedBytes - position;
  }
  
  public boolean isBuffering() {
    if (buffer != null)
      return false;
    else
      return buffering;
  }
  
  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }
  
  public void close() {
    try {
      if (buffer != null)
        buffer.close();
      else
        resource.removeStream(this);
    } catch (Exception e) {
    }
  }
  
  public int read() throws IOException {
    if (buffer != null)
      return buffer.read();
    
    // end of a completed resource
    if (position >= resource.data.length && resource.isComplete())
      return -1;
    
    // wait till we have downloaded enough
    while (position > resource.loadedBytes - 1) {
      if (resource.isComplete())
        return -1;
      
      // wait until bufferSize bytes are available
      try {
        Thread.sleep(15);
      } catch (InterruptedException e) {
      }
      while (available() < bufferSize && !resource.isComplete()) {
        buffering = true;
        try {
          Thread.sleep(15);
        } catch (InterruptedException e) {
        }
      }
      buffering = false;
    }
    
    return resource.data[position++] & 0xFF;
  }
  
}
