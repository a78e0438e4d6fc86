/*
 * Static helpers that reach Scene3DWob instances through the static Scene3DWob.instances table,
 * either by id or by taking the first entry its enumeration yields.
 */
package wobs.scene3d.player;

import java.net.URL;

public class DeprecatedStaticAccess {	
	
	public final static X3DScene getRunningScene(String id) {
   	Scene3DWob scene3DApplet= (Scene3DWob) Scene3DWob.instances.get(id);
    return scene3DApplet.getScene();
   }
	
	public static X3DScene loadScene(final String sURL) {
		try {
			// sURL is resolved against the core's resource folder URL, so a relative path loads
			// from there. Any exception, such as a malformed URL, yields null.
			return firstScene().loadScene(new URL(firstScene().getCore().getResourceFolderUrl(), sURL).toString());
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Texture3D loadImage(String sURL) {
		try {
			return firstScene().loadTexture(sURL, "");
		} catch (Exception e) {
			return null;
		}
	}	
		
	public static void replaceScene(String id, final X3DScene x3dScene) {
   	Scene3DWob scene3DApplet= (Scene3DWob) Scene3DWob.instances.get(id);
		scene3DApplet.replaceScene(x3dScene);
	}
	
	private static Scene3DWob firstScene() throws Exception {
		return (Scene3DWob) Scene3DWob.instances.elements().nextElement();
	}
}
