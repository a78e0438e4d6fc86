/*
 * Tests loading in the player. The ResourceManager constructor decodes encoded zip bundles in its
 * vector in place. A Resource runs as a Runnable that copies a URLConnection's stream into a
 * stream callers can read while loading goes on. Its progress is the share of the content length
 * loaded so far, in percent.
 */
package com.galnotec.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ResourceTest {

  /**
   * Seeded, so every run gets the same bytes.
   */
  private static byte[] bytes(int n, long seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  /**
   * A zip archive holding one entry with the given name and content.
   */
  private static byte[] zip(String name, byte[] content) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(out);
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content);
    zip.close();
    return out.toByteArray();
  }

  // Unzipping stops at a hidden string: stripNumericPrefix cuts each entry name
  // at an emptied separator literal and throws, so no entry is stored. What
  // runs before it is checked: an encoded bundle is decoded in place.
  @Test
  void decodesAnEncodedZipBundleAndLeavesAPlainOne() throws IOException {
    // Every byte of the encoded copy is XORed with 0xAA; both elements must come out equal to
    // plain.
    byte[] plain = zip("a.bin", bytes(300, 1)), encoded = plain.clone();
    for (int i = 0; i < encoded.length; i++)
      encoded[i] ^= (byte) 0xAA;
    Vector zips = new Vector();
    // A clone, so that plain stays untouched and can be compared against.
    zips.addElement(plain.clone());
    zips.addElement(encoded);
    new ResourceManager(new Core(), zips);
    assertArrayEquals(plain, (byte[]) zips.elementAt(0));
    assertArrayEquals(plain, (byte[]) zips.elementAt(1));
  }

  /**
   * The length reported here, not the bytes delivered, is what progress is measured against.
   */
  private static URLConnection connection(final InputStream in, final int length) throws IOException {
    return new URLConnection(new URL("http://localhost/x.bin")) {
      public void connect() {
      }

      public InputStream getInputStream() {
        return in;
      }

      public int getContentLength() {
        return length;
      }
    };
  }

  // ResourceManager.createResource builds the URL from hidden strings: the
  // resource is made as it does, on a connection that delivers bytes when told.
  @Test
  @Timeout(20)
  void streamsAResourceWhileItLoadsWithItsProgress() throws Exception {
    final PipedOutputStream source = new PipedOutputStream();
    // The 8192-byte pipe holds all 4000 bytes, so the test thread's writes never wait for the
    // loader.
    final PipedInputStream piped = new PipedInputStream(source, 8192);
    byte[] content = bytes(4000, 3);
    URLConnection connection = connection(piped, 4000);
    Core core = new Core();
    Resource resource = new Resource(core, connection, new ResourceManager(core, new Vector()), "x.bin");
    Thread loader = new Thread(resource);
    loader.start();
    // Taken before any byte arrives: reads block until the loader has stored the bytes.
    InputStream in = resource.getInputStream();
    source.write(content, 0, 1000);
    source.flush();
    byte[] read = new byte[4000];
    for (int i = 0; i < 1000; i++)
      read[i] = (byte) in.read();
    // Only the first 1000 bytes have been written, so progress is 1000 of 4000 = 25.0.
    assertEquals(25.0, resource.getProgress());
    source.write(content, 1000, 3000);
    source.close();
    for (int i = 1000; i < 4000; i++)
      read[i] = (byte) in.read();
    assertEquals(-1, in.read());
    assertArrayEquals(content, read);
    // Waits for run to end, so that progress can no longer change.
    loader.join(5000);
    assertEquals(100.0, resource.getProgress());
  }

  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void aBrokenDownloadEndsTheStreamAfterTheBytesLoaded() throws Exception {
    byte[] content = bytes(1000, 4);
    // Delivers 1000 bytes and then fails, while the connection claims 4000.
    InputStream broken = new SequenceInputStream(new ByteArrayInputStream(content), new InputStream() {
      public int read() throws IOException {
        throw new IOException("connection reset");
      }
    });
    Core core = new Core();
    Resource resource = new Resource(core, connection(broken, 4000), new ResourceManager(core, new Vector()), "x.bin");
    InputStream in = resource.getInputStream();
    // Called on the test thread: the failure must end loading rather than hang, and the
    // separate-thread timeout turns a hang into a failure.
    resource.run();
    byte[] read = new byte[1000];
    for (int i = 0; i < 1000; i++)
      read[i] = (byte) in.read();
    // The stream ends after the loaded bytes instead of waiting for the 3000 that never come.
    assertEquals(-1, in.read());
    assertArrayEquals(content, read);
    // A fresh stream from getInputStream reports all 1000 loaded bytes as available.
    assertEquals(1000, resource.getInputStream().available());
  }
}
