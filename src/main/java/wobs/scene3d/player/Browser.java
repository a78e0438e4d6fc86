/*
 * Declares what a 3D scene host provides: resource and URL loading, scene and texture loading,
 * scene replacement, a stopped flag, file license checks and status messages.
 */
package wobs.scene3d.player;

import java.io.InputStream;
import java.net.URL;

public interface Browser {
    
   public InputStream getResource(URL context);

   public void loadURL(final String url[],final String target[]);

   public X3DScene getScene();
   public X3DScene loadScene(final String sURL);
   public Texture3D loadTexture(String colorUrl, String alphaUrl);

   public void replaceScene(final X3DScene x3dScene);

   public boolean isStopped();
   
   public void checkFileLicense(String filename);
   
   public void showStatus(String status);
   
   
}
