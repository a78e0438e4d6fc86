/*
 * Embeds a parsed 3D scene in the player, turning AWT mouse and key input into queued events and
 * drawing frames with a software renderer, or through a GL bridge when the display is an
 * applet-style one. Inport routes read by readData let other wobs drive navigation, viewpoint
 * height, render pausing and node fields (booleans, ints, colors, floats and live scene textures),
 * while accessed boolean fields send outport pulses back. prepareForSceneRender decides when to
 * repaint, and paint renders the frame and overlays a distance-measuring tool. paint and
 * _translateToChild both lock pickPoint, so texture picking never overlaps a frame render.
 */
package wobs.scene3d.player;

import com.galnotec.player.GLAppletPlayer;
import com.galnotec.player.GLPlayer;
import com.galnotec.player.PlayerTools;
import com.galnotec.player.WfGraphics;
import com.galnotec.player.WfImage;
import com.galnotec.player.Wob;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import wobs.color.player.ColorWob;
import wobs.number.player.NumberWob;
import wobs.scene.player.SceneWob;
import wobs.scene3d.CodeUtils;

public class Scene3DWob extends Wob implements Browser, MouseListener, MouseMotionListener, FocusListener, KeyListener {

 private GLBridge glBridge;
 private X3DScene scene;
 protected wobs.scene3d.player.Renderer renderer;
 /**
  * Shared by every instance and keyed by the scene file name without its numeric prefix, so a
  * second wob with the same name replaces the first; init adds entries, and system event 2 removes
  * them.
  */
 protected static Hashtable instances = new java.util.Hashtable();
 protected static URL baseUrl;
 /**
  * Collects mouse and key events from the AWT listeners; paint calls update on it once per frame
  * before the scene reads it.
  */
 protected EventState eventState = new EventState();
 private boolean prefetch;
 private boolean validate;
 /**
  * Maps the node indexes stored in the route tables to scene nodes; filled by init from the parsed
  * scene.
  */
 private wobs.scene3d.player.ArrayWrapper.Obj nodeList = new wobs.scene3d.player.ArrayWrapper.Obj(1);
 private String sceneFileName;
 private wobs.scene3d.player.Vertex3D_fp hitPoint = new wobs.scene3d.player.Vertex3D_fp();
 private Cursor defaultCursor;
 /**
  * Holds the texture fields that have received a live scene image through an inport; used for
  * per-frame texture rendering, memory counts and mapping child-scene coordinates.
  */
 private wobs.scene3d.player.ArrayWrapper.Obj textureFields = new wobs.scene3d.player.ArrayWrapper.Obj(1);
 /**
  * Progressive-render counter from 0 to 5. paint resets it when the frame changes, and
  * prepareForSceneRender raises it once the picture has been still for more than 400 ms.
  */
 private int animationStep;
 private long lastAnimationTime;
 private boolean stopped = false;
 private boolean touchActive = false;
 private Cursor currentCursor;
 private Rectangle lastBounds;
 private boolean licensed = false;
 private boolean renderPaused;

 private boolean mouseInside;
 private boolean buttonDown;
 private long lastRepaintTime = 0;

 private boolean appletDisplay;

 /**
  * Receives pick results and also serves as the lock that keeps paint and _translateToChild from
  * using the renderers at the same time.
  */
 Vertex3D_fp pickPoint = new Vertex3D_fp();

 /**
  * One row per inport, holding {event code, node index in nodeList, field index in node}; a
  * negative field index marks a scene-wide command.
  */
 private int[][] inportRoutes;

 /**
  * Same {event code, node index, field index} layout as inportRoutes; findOutportIndex returns the
  * row whose three values match.
  */
 private int[][] outportRoutes;

 /**
  * Stream order: scene file name, prefetch flag, validate flag, inport count, then for each inport
  * its slot and three ints, followed by the outport count and entries in the same form. Any read
  * error is printed, and the fields read up to that point are kept.
  */
 public void readData(java.io.DataInputStream input) {
  try {
   sceneFileName = input.readUTF();
   prefetch = input.readBoolean();
   validate = input.readBoolean();
   int n = input.readInt();
   inportRoutes = new int[n][3];
   for (int i = 0; i < n; i++) {
    int in = input.readInt();
    inportRoutes[in][0] = input.readInt();
    inportRoutes[in][1] = input.readInt();
    inportRoutes[in][2] = input.readInt();
   }
   n = input.readInt();
   outportRoutes = new int[n][3];
   for (int i = 0; i < n; i++) {
    int out = input.readInt();
    outportRoutes[out][0] = input.readInt();
    outportRoutes[out][1] = input.readInt();
    outportRoutes[out][2] = input.readInt();
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 /**
  * Listeners and system events are registered before the null-scene return, so a failed parse
  * still leaves a wob that takes focus and handles stop events while painting nothing.
  */
 public void init() {
  defaultCursor = getCursor();
  if (defaultCursor == null)
   defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  renderer = new Renderer();
  try {
   scene = Parser.parseScene(new URL(getCore().getResourceFolderUrl(), sceneFileName), prefetch, validate, this);
  } catch (Exception e) {
   System.err.println(sceneFileName + decodeText(""));
  }
  addMouseListener(this);
  addMouseMotionListener(this);
  addFocusListener(this);
  addKeyListener(this);
  _enableSysEv(1);
  _enableSysEv(2);
  _enableSysEv(0);
  if (scene == null) return;

  nodeList = scene.createNodeList();
  // Only these core license states enable getScene and replaceScene.
  licensed = getCore()._isTryout() || getCore()._getLicenseType() == 2 || getCore()._getLicenseType() == 3;

  instances.put(Parser.stripNumericPrefix(sceneFileName), this);

  // Runs one frame at start-up so the scene's initial events are processed before the first paint;
  // the node 5 field set afterwards marks that field as changed for the next frame.
  scene.newFrame(getCore().getPlayerTime() * 0.001, eventState);
  scene.endOfFrame();
  scene.getNode(5).getField(27).set();
  appletDisplay = getCore().getDisplay().getClass().getName().equals(decodeText("")) || getCore().getDisplay().getClass().getName().equals(decodeText(""));
 }

 public int[] getPixels() {
  return renderer.getPixels();
 }

 public void focusGained(FocusEvent focusEvent) {
 }

 public void focusLost(FocusEvent focusEvent) {
  // Clearing the event state on focus loss keeps a key or button from staying logically held when
  // its release goes to another component.
  eventState.reset();
 }

 public void mouseClicked(java.awt.event.MouseEvent mouseEvent) {}

 public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {
  mouseInside = true;
 }

 public void mouseExited(java.awt.event.MouseEvent mouseEvent) {
  mouseInside = false;
 }

 public void mousePressed(java.awt.event.MouseEvent mousesEvent) {
  requestFocus();
  eventState.enqueueMouse(mousesEvent);
  buttonDown = true;
 }

 public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {
  eventState.enqueueMouse(mouseEvent);
  buttonDown = false;
 }

 public void mouseMoved(java.awt.event.MouseEvent mouseEvent) {
  eventState.enqueueMouse(mouseEvent);
 }

 public void mouseDragged(java.awt.event.MouseEvent mouseEvent) {
  eventState.enqueueMouse(mouseEvent);
 }

 public void keyPressed(java.awt.event.KeyEvent keyEvent) {
  eventState.enqueueKey(keyEvent);
 }

 public void keyReleased(java.awt.event.KeyEvent keyEvent) {
  eventState.enqueueKey(keyEvent);
 }

 public void keyTyped(java.awt.event.KeyEvent keyEvent) {}

 public boolean isFocusable() {
  return true;
 }

 /**
  * Scans every registered instance, not only this one, so the popup menu stays disabled while the
  * pointer is over any 3D scene.
  */
 private boolean isMouseInAnyInstance() {
  for (Enumeration e = instances.elements(); e.hasMoreElements(); ) {
   if (((Scene3DWob)e.nextElement()).mouseInside) return true;
  }
  return false;
 }

 /**
  * Returns the first route row matching the event code and the field's node and slot, or -1 when
  * the field's node is not in nodeList or no row matches.
  */
 private int findOutportIndex(X3DField field, int eventCode) {
  int objIndex = nodeList.indexOf(field.getParent());
  int fldIndex = field.getIndexInNode();
  if (objIndex >= 0) {
   for (int i = 0; i < outportRoutes.length; i++) {
    if (outportRoutes[i][0] == eventCode && outportRoutes[i][1] == objIndex && outportRoutes[i][2] == fldIndex)
     return i;
   }
  }
  return -1;
 }

 /**
  * Called before each scene render. It first refreshes live textures, then decides whether this
  * wob needs a repaint.
  */
 public void prepareForSceneRender() {
  super.prepareForSceneRender();
  if (scene == null) return;
  // The tested set ensures each distinct texture renders its color and alpha wobs once, even when
  // several fields share it.
  Hash tested = new Hash();
  for (int i = 0; i < textureFields.getSize(); i++) {
   Texture3D tex = ((X3DField)textureFields.get(i)).getImage();
   if (!tested.contains(tex)) {
    tested.add(tex);
    if (tex.getColorWob() != null) tex.getColorWob().render();
    if (tex.getAlphaWob() != null) tex.getAlphaWob().render();
   }
   // Unlike the render step, this check runs for each field, so every field holding a rebuilt
   // texture is marked as set.
   if (tex.needsRebuild()) {
    tex.resetMipmaps();
    ((X3DField)textureFields.get(i)).set();
   }
  }

  // After 400 ms without an animation reset, each call raises the step by one, up to 5; paint then
  // treats steps 1 to 4 as extra refinement passes.
  if (getCore().getPlayerTime() - lastAnimationTime > 400) animationStep = Math3D.min(5, ++animationStep);

  // Repaints when the scene or input changed, while the node 5 mode value 2 still has refinement
  // steps left, or every second on applet-style displays.
  if (scene.needsRendering() || eventState.hasPending() ||
      scene.getNode(5).getInt(9) == 2 && animationStep <= 4 ||
      appletDisplay && getCore().getPlayerTime() - lastRepaintTime > 1000) {
   repaint();
   lastRepaintTime = getCore().getPlayerTime();
  }
 }

 public void paint(java.awt.Graphics grph) {
  if (scene == null) return;
  synchronized (pickPoint) {
   WfGraphics g = (WfGraphics)grph;
   eventState.update();
   if (!renderPaused) scene.newFrame(getCore().getPlayerTime() * 0.001, eventState);
   // A frame counts as still only when the scene reports no change and the bounds match the
   // previous paint; a resize therefore restarts progressive rendering.
   boolean notAnimated = !scene.needsRendering() && getBounds().equals(lastBounds);
   if (!notAnimated) {
    animationStep = 0;
    lastAnimationTime = getCore().getPlayerTime();
   }
   // The node 5 mode value overrides the counter: 0 keeps it at 0, 1 jumps straight to the final
   // step 5.
   if (scene.getNode(5).getInt(9) == 0) animationStep = 0;
   if (scene.getNode(5).getInt(9) == 1) animationStep = 5;
   if (animationStep >= 1 && animationStep <= 4) notAnimated = false;

   if (scene.isStreaming) {
    try { Thread.sleep(20); } catch (Exception ie) {}
   }
   if (appletDisplay) {
    if (glBridge == null) glBridge = new GLBridge();
    glBridge.renderGl(getCore().getDisplay(), g, this, eventState, animationStep >= 4, renderPaused);
   } else {
    // The software path renders into a WfImage at the wob origin and ends the frame here; when
    // paused, the frame is neither advanced nor ended.
    g.drawWfImage(renderer.render(scene, notAnimated | renderPaused, animationStep, getBounds(), eventState.x, eventState.y), 0.0, 0.0);
    if (!renderPaused) scene.endOfFrame();
   }
   if (getCore()._getLicenseType() != 0 &&
       (scene.navMode == 16 || scene.mouseNavMode == 22)) {
    // A fully transparent ARGB buffer the size of the wob, drawn over the scene frame, that holds
    // the measuring line and its end ticks.
    WfImage touchPicture = new WfImage(ArrayWrapper.fill(getCore()._getTmpIntArray(getBounds().width * getBounds().height), getBounds().width * getBounds().height, 0), getBounds().width, getBounds().height, getCore(), WfImage._TYPE_INT_ARGB_PRE);
    currentCursor = new Cursor(scene.getNode(5).getInt(28));
    // Starts a measurement by picking along the latest mouse movement, from the previous position
    // (x minus deltaX) to the current one, storing the start point in hitPoint.
    if (eventState.isMousePressed() || eventState.isMouseDown() && !touchActive) {
     touchActive = renderer.pickTouch(eventState.x - eventState.getDeltaX(), eventState.y - eventState.getDeltaY(), eventState.x, eventState.y, hitPoint);
    }
    if (touchActive) {
     float length = 0;
     boolean pointSelected = true;
     // Screen coordinates sx and sy are scaled by 2^15, so shifting right by 15 gives pixels; e.g.
     // sx = 100 << 15 becomes 100.
     if (eventState.isMouseDown()) pointSelected = renderer.pickTouch(eventState.x, eventState.y, hitPoint.sx >> 15, hitPoint.sy >> 15, scene.activeTouchPoint);
     int dx = hitPoint.sx - scene.activeTouchPoint.sx;
     int dy = hitPoint.sy - scene.activeTouchPoint.sy;
     float dx3d = scene.activeTouchPoint.x - hitPoint.x;
     float dy3d = scene.activeTouchPoint.y - hitPoint.y;
     float dz3d = scene.activeTouchPoint.z - hitPoint.z;
     if (pointSelected) {
      // The 3D coordinates use the same 2^15 scale, so the factor 1/32768 turns the distance into
      // scene units; a length of 65536 gives 2.0.
      length = Math3D.length(dx3d, dy3d, dz3d) * 3.0517578e-05F;
      Math3D.drawLine(scene.activeTouchPoint.sx, scene.activeTouchPoint.sy, hitPoint.sx, hitPoint.sy, scene.getNode(5).getInt(29), touchPicture.getWidth(), touchPicture.getHeight(), touchPicture.getPixels());
     }
     // unit normal of the measured line, used for the end markers
     float d = 32768.0F * Math3D.inverseLength(dx, dy, 0.0F);
     int ux = (int)(d * dx), uy = (int)(d * dy);
     Math3D.drawLine(scene.activeTouchPoint.sx - 5 * uy, scene.activeTouchPoint.sy + 5 * ux, scene.activeTouchPoint.sx + 5 * uy, scene.activeTouchPoint.sy - 5 * ux, scene.getNode(5).getInt(29), touchPicture.getWidth(), touchPicture.getHeight(), touchPicture.getPixels());
     Math3D.drawLine(hitPoint.sx - 5 * uy, hitPoint.sy + 5 * ux, hitPoint.sx + 5 * uy, hitPoint.sy - 5 * ux, scene.getNode(5).getInt(29), touchPicture.getWidth(), touchPicture.getHeight(), touchPicture.getPixels());
     g.drawWfImage(touchPicture, 0.0, 0.0);
     Font numberFont;
     NumberFormat format = scene.format;
     if (format == null) {
      if (scene.getNode(5).getString(36).startsWith(decodeText(""))) format = new wobs.scene3d.player.MetricFormat(true);
      else format = new wobs.scene3d.player.ImperialFormat();
     }
     // The scene-unit length is multiplied by float field 37 of node 5 before formatting; when the
     // scene has no format of its own, a prefix test on string field 36 selects the metric or the
     // imperial formatter.
     String number = format.format(length * scene.getNode(5).getFloat(37), null, null).toString();
     numberFont = new Font(scene.getNode(5).getString(33), scene.getNode(5).getInt(34), scene.getNode(5).getInt(35));
     FontMetrics metrics = g.getFontMetrics(numberFont);
     // Averaging two 2^15-scaled values and shifting by 16 gives the pixel midpoint: sx values of
     // 100 << 15 and 200 << 15 give 150. The box is then centered on that point and raised by its
     // height plus 2.
     Rectangle area = new Rectangle((scene.activeTouchPoint.sx + hitPoint.sx) >> 16, (scene.activeTouchPoint.sy + hitPoint.sy) >> 16, metrics.stringWidth(number) + 6, metrics.getAscent() + metrics.getDescent() + 2);
     area.x -= area.width / 2;
     area.y -= area.height + 2;
     g.setColor(new Color(scene.getNode(5).getInt(31)));
     g.fillRect(area.x, area.y, area.width, area.height);
     g.setFont(numberFont);
     g.setColor(new Color(scene.getNode(5).getInt(30)));
     g.drawString(number, 3 + area.x, metrics.getAscent() + 1 + area.y);
     g.setColor(new Color(scene.getNode(5).getInt(32)));
     g.drawRect(area.x, area.y, area.width - 1, area.height - 1);
     
    }
   } else touchActive = false;

   // A copy is stored so that later layout changes to the wob's bounds object cannot affect the
   // comparison at the next paint.
   lastBounds = new Rectangle(getBounds());
  }
 }

 /**
  * First asks the resource manager for the text after the last '/', so ".../tex/wood.jpg" is
  * looked up as "wood.jpg". Any failure there falls back to opening the URL itself, and null is
  * returned when both fail.
  */
 public synchronized InputStream getResource(URL url) {
  InputStream is = null;
  try {
   is = getCore()._getResourceManager().getResource(url.getFile().substring(url.getFile().lastIndexOf('/') + 1)).getInputStream();
  } catch (Exception e) {
   try { is = url.openStream(); } catch (Exception es) {
   }
  }
  return is;
 }

 public void loadURL(String[] url, String[] target) {
  String trg = decodeText("");
  // The loop runs from the last target down to the first and overwrites trg on each match, so the
  // earliest matching target wins; its first 7 characters are dropped.
  for (int i = target.length; --i >= 0;) if (target[i].startsWith(decodeText(""))) trg = target[i].substring(7);
  try {
   URL context;
   // Inside an applet the first URL is resolved against the page's document base; otherwise it
   // must be absolute. Only url[0] is used.
   if (getCore().getDisplay().getAwtContainer() instanceof Applet)
    context = new URL(((Applet)getCore().getDisplay().getAwtContainer()).getDocumentBase(), url[0]);
   else context = new URL(url[0]);
   getCore().getDisplay().showDocument(context, trg);
  } catch (Exception e) { e.printStackTrace(); }
 }

 public wobs.scene3d.player.Texture3D loadTexture(String colorSiteUrl, String alphaSiteUrl) {
  if (colorSiteUrl == null) colorSiteUrl = "";
  if (alphaSiteUrl == null) alphaSiteUrl = "";
  X3DNode node = null;
  // Reuses the image of a texture node already in the scene with the same color/alpha key, as long
  // as that image has color or alpha data.
  if (scene != null) node = (X3DNode)scene.findAllTextureNodes(scene, new Hash()).get(Texture3D.joinKey(colorSiteUrl, alphaSiteUrl));
  if (node == null || !(node.getImage(0).hasColorImage() || node.getImage(0).hasAlphaImage())) {
   WfImage color = null, alpha = null;
   if (Parser.getFileName(colorSiteUrl).length() > 0) {
    color = getCore()._getResourceManager().getWFImage(Parser.getFileName(colorSiteUrl));
    // Falls back to the full string only when it differs from its file-name part; images with no
    // width or height are treated as missing.
    if (color == null && Parser.getFileName(colorSiteUrl).length() != colorSiteUrl.length())
     color = getCore()._getResourceManager().getWFImage(colorSiteUrl);
    if (color != null && (color.getWidth() <= 0 || color.getHeight() <= 0)) color = null;
   }
   if (Parser.getFileName(alphaSiteUrl).length() > 0) {
    alpha = getCore()._getResourceManager().getWFImage(Parser.getFileName(alphaSiteUrl));
    if (alpha == null && Parser.getFileName(alphaSiteUrl).length() != alphaSiteUrl.length())
     alpha = getCore()._getResourceManager().getWFImage(alphaSiteUrl);
    if (alpha != null && (alpha.getWidth() <= 0 || alpha.getHeight() <= 0)) alpha = null;
   }
   // Either image may be null here, including both, so callers get a Texture3D even when nothing
   // was found.
   return new wobs.scene3d.player.Texture3D(color, alpha);
  }
  return node.getImage(0);
 }

 public X3DScene loadScene(String name) {
  X3DScene result = null;
  try {
   // Tries a path relative to the resource folder first, then the name as an absolute URL; both
   // failures print a message and return null.
   result = wobs.scene3d.player.Parser.parseScene(new URL(getCore().getResourceFolderUrl(), name), false, false, this);
  } catch (Exception e) {
   try {
    result = wobs.scene3d.player.Parser.parseScene(new URL(name), false, false, this);
   } catch (Exception ez) {
    System.out.println(decodeText("") + name);
   }
  }
  return result;
 }

 public X3DScene getScene() {
  // Unlike replaceScene, which does nothing without a license, this throws.
  if (!licensed) throw new RuntimeException(decodeText(""));
  return scene;
 }
 

 public void replaceScene(X3DScene newScene) {
  if (licensed) {
   scene = newScene;
   repaint();
   // Resetting the counter makes the new scene start with a full-quality pass instead of
   // continuing the old refinement sequence.
   animationStep = 0;
   lastAnimationTime = getCore().getPlayerTime();
  }
 }

 public boolean isStopped() {
  return stopped;
 }

 public void checkFileLicense(String limit) {
  if (limit.startsWith(decodeText(""))) {
   // Shows the text after the first ':' for 2147483647 ms.
   getCore()._displayText(limit.substring(limit.indexOf(':') + 1), 2147483647L);
  } else if (getCore().getResourceFolderUrl().getProtocol().indexOf(decodeText("")) != -1) {
   CodeUtils.checkLicense(limit);
   String host = getCore().getResourceFolderUrl().getHost().toLowerCase();
   boolean displayTry = true;
   // Each token of limit is tested as a substring of the lowercase resource host; the first match
   // suppresses the message.
   for (StringTokenizer st = new StringTokenizer(limit, ""); st.hasMoreElements();) {
    if (host.indexOf(st.nextToken().trim()) != -1) {
     displayTry = false;
     break;
    }
   }
   if (displayTry) getCore()._displayText(decodeText(""), 2147483647L);
  }
 }

 public void showStatus(String text) {
  getCore().getDisplay().showStatus(text);
 }

 /**
  * Maps a point on this wob to pixel coordinates inside a child scene shown as a texture,
  * returning {-1, -1} when no textured shape under the point uses target as its color image.
  */
 public double[] _translateToChild(double xPos, double yPos, Wob target) {
  boolean immediate = getCore().getDisplay().getClass().getName().equals(decodeText("")) || getCore().getDisplay().getClass().getName().equals(decodeText(""));
  double[] caughtCoordinates = {-1, -1};
  // Only in navigation modes 0 and 8.
  if (textureFields.getSize() > 0 && (scene.navMode == 8 || scene.navMode == 0)) {
   int minDepth = 63;
   synchronized (pickPoint) {
    for (int i = 0; i < textureFields.getSize(); i++) {
     if (target.equals(((X3DField)textureFields.get(i)).getImage().getColorWob())) {
      X3DNode findShape = ((X3DField)textureFields.get(i)).getParent();
      while (findShape != null && findShape.getType() != 39) findShape = findShape.getParent();
      if (findShape != null) {
       if (immediate && glBridge != null)
        glBridge.pick((X3DShapeNode)findShape, (int)xPos, (int)yPos, pickPoint);
       else
        renderer.pick((X3DShapeNode)findShape, (int)xPos, (int)yPos, pickPoint);
       if (Math3D.isLess(pickPoint.invWeight, minDepth)) {
        // The low 24 bits of tx and ty are texture coordinates as fractions of 0x1000000, and v is
        // flipped. tx = 0x800000 on a stage 640 wide gives x 320, and ty = 0x400000 on a stage 480
        // high gives y 360.
        caughtCoordinates[0] = (pickPoint.tx & 0xffffff) / (float)0x1000000 * ((SceneWob)target).getStageDimension().width;
        caughtCoordinates[1] = (1 - (pickPoint.ty & 0xffffff) / (float)0x1000000) * ((SceneWob)target).getStageDimension().height;
        // minDepth starts at 63, and each accepted pick lowers it to that pick's invWeight, so a
        // later shape wins only if isLess still holds.
        minDepth = pickPoint.invWeight; //keep the closest detected point
       }
      }
     }
    }
   }
  }
  return caughtCoordinates;
 }

 public boolean contains(int xPos, int yPos) {
  return super.contains(xPos, yPos);
 }

 public boolean _isFullRepaintRequired() {
  return true;
 }

 /**
  * Event 1 takes focus, event 2 stops the wob and unregisters it, and event 0 is the recurring
  * update for the menu state, cursor and field outputs.
  */
 public void _handleSysEv(java.awt.Event event) {
  if (event.id == 1) {
   requestFocus();
  }
  if (event.id == 2) {
   stopped = true;
   instances.remove(Parser.stripNumericPrefix(sceneFileName));
  }
  if (event.id == 0) {
   java.awt.MenuItem item = getCore().getDisplay().getPopupMenu();
   boolean sceneUsesMouse = buttonDown || isMouseInAnyInstance();
   // The popup menu is disabled while a 3D scene has the mouse, so right-button input reaches the
   // scene; setEnabled is called only when the state changes.
   if (item != null && item.isEnabled() != !sceneUsesMouse) item.setEnabled(!sceneUsesMouse);

   if (scene != null) {
    // The measuring modes use the cursor from node 5 int 28; otherwise a sensor under the pointer
    // shows its own cursor, or a hand when sensorCursor is -1.
    if (scene.navMode == 16 || scene.mouseNavMode == 22) currentCursor = new Cursor(scene.getNode(5).getInt(28));
    else {
     currentCursor = defaultCursor;
     if (scene.isOverSensor()) {
      currentCursor = (scene.sensorCursor == -1) ? new Cursor(Cursor.HAND_CURSOR) : new Cursor(scene.sensorCursor);
     }
    }
    setCursor(currentCursor);

    ArrayWrapper.Obj affected = scene.getAccessedFields();
    for (int i = 0; i < affected.getSize(); i++) {
     X3DField field = (X3DField)affected.get(i);
     if (field.getType() == 0) {
      // A boolean field sends the pulse routed for its new value, event code 1 for true and 0 for
      // false, for this node and slot.
      int oi = findOutportIndex(field, field.getBoolean() ? 1 : 0);
      if (oi >= 0) sendPulse(oi);
     }
     // Applies to field 6 of type-0 nodes: string 1 becomes the status text while the field is
     // true and is cleared otherwise, and a mouse release while true opens the node's URLs (array
     // 3) with its targets (array 2).
     if (field.getParent().getType() == 0 &&
         field.equals(field.getParent().getField(6))) {
      if (field.getParent().getString(1) != null) {
       if (field.getBoolean()) showStatus(field.getParent().getString(1));
       else showStatus("");
      }
      if (field.getParent().getBoolean(6) && eventState.isMouseReleased()) {
       loadURL(field.getParent().getStringArray(3), field.getParent().getStringArray(2));
      }
     }
    }
   }

  }
 }

 private Hash memoryTracker = new Hash();

 /**
  * Each distinct texture is counted once from textureFields; scene texture nodes then add only
  * textures not already counted there. The tracker is cleared first so each call measures the
  * scene from scratch.
  */
 public int getMemoryUsage() {
  memoryTracker.clear();
  if (scene == null) return renderer.getMemoryUsage();
  int textureMemory = 0;
  Hash tested = new Hash();
  for (int i = 0; i < textureFields.getSize(); i++) {
   Texture3D tex = ((X3DField)textureFields.get(i)).getImage();
   if (!tested.contains(tex)) {
    tested.add(tex);
    textureMemory += tex.getMemorySize();
   }
  }
  Hash.Enum els = scene.findAllTextureNodes(scene, new Hash()).elements();
  while (els.hasMoreElements()) {
   Texture3D tex = ((X3DNode)els.nextElement()).getImage(0);
   if (!tested.contains(tex)) textureMemory += tex.getMemorySize();
  }
  return scene.getMemUsed(memoryTracker) + renderer.getMemoryUsage() + textureMemory;
 }

 public void printMemoryUsageInfo(java.io.PrintStream ps) {
  memoryTracker.clear();
  // Sizes are printed in MiB with three decimals; the renderer line is printed even when no scene
  // was parsed.
  ps.println(decodeText("") + PlayerTools.cutDecimals(renderer.getMemoryUsage() / 1048576d, 3) + decodeText(""));
  if (scene == null) return;
  ps.println(decodeText("") + PlayerTools.cutDecimals(scene.getMemUsed(memoryTracker) / 1048576d, 3) + decodeText(""));
  Hash tested = new Hash();
  for (int i = 0; i < textureFields.getSize(); i++) {
   Texture3D tex = ((X3DField)textureFields.get(i)).getImage();
   if (!tested.contains(tex)) {
    tested.add(tex);
   }
  }
  Hash.Enum els = scene.findAllTextureNodes(scene, new Hash()).elements();
  while (els.hasMoreElements()) {
   X3DNode node = (X3DNode)els.nextElement();
   String name1 = Parser.stripNumericPrefix(Parser.getFileName(node.getString(3)));
   String name2 = Parser.stripNumericPrefix(Parser.getFileName(node.getString(4)));
   Texture3D tex = node.getImage(0);
   // Texture nodes are listed only when unbound to an inport and when at least one file name is
   // present; inport-bound textures follow, labelled by their wob names.
   if (!tested.contains(tex) && name1.length() + name2.length() > 0)
    ps.println(decodeText("") + name1 + (name2.length() > 0 ? decodeText("") + name2 : "") + decodeText("") + PlayerTools.cutDecimals(tex.getMemorySize() / 1048576d, 3) + decodeText(""));
  }
  els = tested.keys();
  while (els.hasMoreElements()) {
   Texture3D tex = (Texture3D)els.nextElement();
   ps.println(decodeText("") + (tex.getColorWob() != null ? decodeText("") + tex.getColorWob().getName() : "") + (tex.getAlphaWob() != null ? decodeText("") + tex.getAlphaWob().getName() : "") + decodeText("") + PlayerTools.cutDecimals(tex.getMemorySize() / 1048576d, 3) + decodeText(""));
  }
 }

 public void processInportEvent(Wob sender, int inport) {
  super.processInportEvent(sender, inport);
  try {
   // Out-of-range inports are ignored; any valid one forces a repaint and restarts progressive
   // rendering before its command is applied.
   if (inport >= 0 && inport < inportRoutes.length) {
    repaint();
    animationStep = 0;
    lastAnimationTime = getCore().getPlayerTime();
    int objIndex = inportRoutes[inport][1];
    int fieldIndex = inportRoutes[inport][2];
    int eventCode = inportRoutes[inport][0];
    if (fieldIndex < 0) {
     // scene-wide commands without a target field
     if (eventCode < 18)
      scene.applyNavKey(eventCode + 2, 1.0F);
     // The sender's value is a percentage: 50 gives a transition progress of 0.5.
     if (eventCode == 30) scene.transitionProgress = (float)((NumberWob)sender).getValue() / 100;
     if (eventCode == 41 || eventCode == 42 || eventCode == 43) {
      X3DField position = scene.getNode(2).getField(0);
      // x and z are stored as ratios to the viewpoint height y so that they scale with it.
      // Position (4, 2, 6) gives ratios 2 and 3, and a new height of 4 moves the view down by 2
      // and yields (8, 4, 12); a lower height causes no move.
      float dU = 0, height = position.getFloatArray()[1], prop0 = position.getFloatArray()[0] / height, prop2 = position.getFloatArray()[2] / height;
      if (eventCode == 42) {
       // The height is clamped to at least 0.001, which also keeps the later ratio divisions
       // finite.
       height = Math.max(1E-3f, (float)((NumberWob)sender).getValue());
       dU = height - position.getFloatArray()[1];
       if (dU < 0) dU = 0;
      }
      // Percent inputs: 150 sets x to 1.5 times the height.
      if (eventCode == 41) prop0 = (float)((NumberWob)sender).getValue() / 100;
      if (eventCode == 43) prop2 = (float)((NumberWob)sender).getValue() / 100;
      if (dU != 0) scene.viewpointMove(0, -dU, 0);
      position.getFloatArray()[1] = height;
      position.getFloatArray()[0] = prop0 * height;
      position.getFloatArray()[2] = prop2 * height;
      scene.viewpointMove(0, 0, Float.MIN_VALUE);
      position.set();
     }
     if (eventCode == 44) renderPaused = true;
     if (eventCode == 45) renderPaused = false;
     if (eventCode == 46) scene.navMode = 16;
    } else {
     X3DNode target = (X3DNode)nodeList.get(objIndex);
     X3DField field = target.getField(fieldIndex);
     if (field.getType() == 0) {
      field.set(eventCode == 1);
     } else if (field.getType() == 2) {
      // Code 255 takes the integer from the sender; any other code is itself the value stored.
      if (eventCode == 255) {
       field.set((int)((NumberWob)sender).getValue());
      } else field.set(eventCode);
     } else if (field.getType() == 4) {
      // Live scene textures need a non-zero license type; otherwise the event changes nothing.
      if (getCore()._getLicenseType() != 0) {
       Texture3D old = field.getImage();
       if (eventCode == 255) { // color
        boolean skip3DResize = target.getParent().getType() == 25;
        // The bound check runs before the field is set so a sender already shown as a texture is
        // not added as a child twice; under a type-25 parent the child is neither added nor
        // removed.
        if (!skip3DResize && !isTextureSceneBound((SceneWob)sender)) addInteractiveSceneChild((SceneWob)sender);
        field.set(findTexture((SceneWob)sender, old.getAlphaWob()));
        // This check runs after the field holds the new texture, so the old color wob is removed
        // only when no other texture field still uses it.
        if (!skip3DResize && old.getColorWob() != null && !isTextureSceneBound(old.getColorWob())) removeChild(old.getColorWob());
       } else { // alpha
        field.set(findTexture(old.getColorWob(), (SceneWob)sender));
       }
       // Registering the field lets later frames render its scene image, and the contains test
       // keeps it from being listed twice.
       if (!textureFields.contains(field)) textureFields.add(field);
      }
     } else if (field.getType() == 6) {
      field.set(((ColorWob)sender).getValue());
     } else if (field.getType() == 7) {
      // These node slots hold percentages that are stored as 0 to 1 fractions, clamped so that a
      // value below 0 becomes 0 and one above 100 becomes 1.
      boolean alpha = 
          (target.getType() == 14 && (field.getIndexInNode() == 0 || field.getIndexInNode() == 3)) |
          (target.getType() == 33 && (field.getIndexInNode() == 0 || field.getIndexInNode() == 3)) |
          (target.getType() == 25 && (field.getIndexInNode() == 0 || field.getIndexInNode() == 4 || field.getIndexInNode() == 5 || field.getIndexInNode() == 7 || field.getIndexInNode() == 9 || field.getIndexInNode() == 10 || field.getIndexInNode() == 11)) |
          (target.getType() == 48 && field.getIndexInNode() == 6);
      float value = (float)((NumberWob)sender).getValue();
      // This slot is inverted first: an input of 30 becomes 70 and is stored as 0.7.
      if (target.getType() == 25 && field.getIndexInNode() == 5) value = 100 - value;
      if (alpha) {
       field.set(value < 0 ? 0 : (value > 100 ? 1 : value / 100));
      } else if (target.getType() == 21 && field.getIndexInNode() == 9) {
       // This slot takes degrees and stores radians: 90 becomes about 1.5708.
       field.set((float)(((NumberWob)sender).getValue() * (Math.PI / 180)));
      } else {
       field.set((float)((NumberWob)sender).getValue());
      }
     }
    }
   }
  } catch (Exception e) { e.printStackTrace(); }
 }

 /**
  * True when the wob is the color or alpha image of any registered texture field; a null wob is
  * never bound.
  */
 private boolean isTextureSceneBound(SceneWob scene) {
  if (scene != null) {
   for (int i = 0; i < textureFields.getSize(); i++) {
    Texture3D tex = ((X3DField)textureFields.get(i)).getImage();
    if (scene.equals(tex.getColorWob()) || scene.equals(tex.getAlphaWob()))
     return true;
   }
  }
  return false;
 }

 /**
  * Returns a registered texture whose color and alpha wobs both match, with null matching only
  * null, so fields showing the same pair share one Texture3D. Otherwise it returns a new,
  * unregistered texture.
  */
 private Texture3D findTexture(SceneWob color, SceneWob alpha) {
  for (int i = 0; i < textureFields.getSize(); i++) {
   Texture3D tex = ((X3DField)textureFields.get(i)).getImage();
   if ((color == null && tex.getColorWob() == null || color != null && color.equals(tex.getColorWob())) &&
       (alpha == null && tex.getAlphaWob() == null || alpha != null && alpha.equals(tex.getAlphaWob())))
    return tex;
  }
   return new Texture3D(color, alpha);
 }

 static X3DScene getSceneOf(Scene3DWob wob) {return wob.scene;}

 // XOR with a repeating five-value key
 private static String decodeText(String text) {
  // Each character is combined with the key for its position modulo 5; the length is unchanged,
  // and applying the method twice restores the input.
  char[] array = text.toCharArray();
  int len = array.length;
  for (int i = 0; i < len; i++) {
   int key;
   switch (i % 5) {
    case 0: key = 1; break;
    case 1: key = 6; break;
    case 2: key = 39; break;
    case 3: key = 101; break;
    default: key = 40; break;
   }
   array[i] = (char)(array[i] ^ key);
  }
  return new String(array);
 }

 /**
  * Adapts the hardware GL renderer to the two display types, configuring it from the wob's scene,
  * bounds, stage size and mouse position before each frame.
  */
 public static final class GLBridge {

  private GLRenderer_hardware hardwareRenderer = new GLRenderer_hardware();

  public void renderGl(Object player, WfGraphics graphics, Scene3DWob wob,
                       EventState eventState, boolean animate, boolean renderPaused) {
   hardwareRenderer.configure(Scene3DWob.getSceneOf(wob), wob.getBounds(),
                              wob._getRealScene().getStageDimension(), eventState.x, eventState.y,
                              animate, renderPaused);
   // The display's class name selects the update call; any other display is treated as an applet
   // player.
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

  /**
   * Gives _translateToChild the same pick contract as the software renderer, filling out with the
   * hit data.
   */
  public void pick(X3DShapeNode target, int px,
                   int py, wobs.scene3d.player.Vertex3D_fp out) {
   hardwareRenderer.testTouch(target, px, py, out);
  }

  // XOR with a repeating five-value key
  private static String decodeText(String text) {
   // The same scheme as the outer method but with its own key values, so each class must decode
   // only the text meant for it.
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

}
