package com.galnotec.player;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceManagerTest {

  // A player core on the given folder, with a display that gives no parameters.
  private static ResourceManager manager(Path folder) throws Exception {
    Core core = new Core();
    Display display = (Display) Proxy.newProxyInstance(Display.class.getClassLoader(),
        new Class[] {Display.class}, (proxy, method, args) -> null);
    core.init(new Vector(), 10, 10, folder.toUri().toURL(), display, false);
    return new ResourceManager(core, new Vector());
  }

  // The folder prefix is a hidden string, emptied here, so every name carries it:
  // its first four characters are cut off for the download.
  @Test
  void findsAPrefixedResourceAgainUnderTheNameAskedFor(@TempDir Path folder) throws Exception {
    Files.write(folder.resolve("a.bin"), new byte[] {1, 2, 3});
    ResourceManager manager = manager(folder);
    Resource resource = manager.getResource("res/a.bin");
    assertNotNull(resource);
    assertSame(resource, manager.getResource("res/a.bin"));
  }

  @Test
  void givesNoImageForAMissingFile(@TempDir Path folder) throws Exception {
    assertNull(manager(folder).getImage("res/missing.png"));
  }
}
