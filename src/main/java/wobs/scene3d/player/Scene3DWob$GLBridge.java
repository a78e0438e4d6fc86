package wobs.scene3d.player;

import com.galnotec.player.GLAppletPlayer;
import com.galnotec.player.GLPlayer;
import com.galnotec.player.WfGraphics;

public final class Scene3DWob$GLBridge {

 private GLRenderer_hardware hardwareRenderer = new GLRenderer_hardware();

 public void renderGl(Object player, WfGraphics graphics, Scene3DWob wob,
                      EventState eventState, boolean animate, boolean renderPaused) {
  hardwareRenderer.configure(Scene3DWob.getSceneOf(wob), wob.getBounds(),
                             wob._getRealScene().getStageDimension(), eventState.x, eventState.y,
                             animate, renderPaused);
  if (player.getClass().getName().equals(decodeText(""))) {
   ((GLPlayer)player).
    updateGLRenderer(hardwareRenderer, graphics._getImage(),
                     wob._getVisibleTargetAreaInRealScene());
  } else {
   renderGlApplet(player, graphics, wob, eventState, animate, renderPaused);
  }
 }

 public void renderGlApplet(Object player, WfGraphics graphics, Scene3DWob wob,
                      EventState eventState, boolean animate, boolean renderPaused) {
  ((GLAppletPlayer)player).
   updateGLRenderer(hardwareRenderer, graphics._getImage(),
                    wob._getVisibleTargetAreaInRealScene());
 }

 public void pick(X3DShapeNode target, int px,
                  int py, wobs.scene3d.player.Vertex3D_fp out) {
  hardwareRenderer.testTouch(target, px, py, out);
 }

 // XOR with a repeating five-value key
 private static String decodeText(String text) {
  char[] array = text.toCharArray();
  int len = array.length;
  for (int i = 0; i < len; i++) {
   int key;
   switch (i % 5) {
    case 0: key = 79; break;
    case 1: key = 124; break;
    case 2: key = 4; break;
    case 3: key = 68; break;
    default: key = 96; break;
   }
   array[i] = (char)(array[i] ^ key);
  }
  return new String(array);
 }

}
