// Stand-in for the software renderer, which is not rebuilt here: it hands back the wob's area
// filled with X3D's default background colour (black), draws no shapes and no shadows, and its picks hit nothing.
package wobs.scene3d.player;

import java.awt.Rectangle;

import com.galnotec.player.WfImage;

/** Stand-in for the software renderer of a 3D scene wob. */
public class Renderer {
    // X3D's default background colour (black): no field of the scene names another one in this source
    private static final int BACKGROUND_COLOR = 0xff000000;
    private WfImage image;

    public WfImage render(X3DScene scene, boolean unchanged, int animationStep, Rectangle bounds, int mouseX, int mouseY) {
        if (this.image == null || this.image.getWidth() != bounds.width || this.image.getHeight() != bounds.height) {
            this.image = new WfImage(bounds.width, bounds.height, null, WfImage.TYPE_INT_RGB);
        }
        this.image._fill(BACKGROUND_COLOR);
        return this.image;
    }

    public int[] getPixels() {
        return this.image == null ? null : this.image.getPixels();
    }

    public int getMemoryUsage() {
        return this.image == null ? 0 : this.image.getMemoryUsage();
    }

    public void pick(X3DShapeNode shape, int x, int y, Vertex3D_fp result) {
        // a depth of 63 marks "no hit"
        result.invWeight = 63;
    }

    public boolean pickTouch(int fromX, int fromY, int toX, int toY, Vertex3D_fp result) {
        return false;
    }

    public static void castShadow(X3DShapeNode shape, X3DScene scene, Vertex3D_fp[] pool) {
    }

    public static void prepareShadowReceiver(X3DShapeNode receiver, X3DScene scene) {
    }
}
