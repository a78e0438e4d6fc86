/*
 * Draws an X3D scene graph with fixed-function OpenGL through JOGL, and finds the shape under a
 * touch point by casting a fixed-point ray against each shape's triangles. display first drops
 * every cached display list and texture if markCacheDirty was called, then render sets up
 * projection, viewport and lights, walks the graph into the shapes list, sorts it, and draws each
 * shape with its own lights, material and texture state. After drawing, pickShape reuses the same
 * sorted list to record the touched shape and point on the scene. configure must run before
 * render, which reads the scene, viewport and screen size that configure stores. The colour arrays
 * and vertexPool are scratch state shared by several methods, so values in them last only until
 * the next call that fills them.
 */
package wobs.scene3d.player;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

public class GLRenderer_hardware
implements GLEventListener {
    /**
     * Shapes collected by renderNode during the current render, then put in drawing order by
     * sortShapes; pickShape walks the same list afterwards.
     */
    private ArrayWrapper.Obj shapes = new ArrayWrapper.Obj(0);
    private Dimension screenSize;
    private Rectangle viewport;
    private boolean multisample;
    private boolean holdFrame;
    /**
     * Set by markCacheDirty and cleared by display, which deletes all cached lists and textures
     * before the next render.
     */
    private boolean cacheDirty = false;
    /**
     * Recomputed once per render and read by drawShape to decide whether shadows are prepared or
     * cast for each shape.
     */
    private boolean hasDepthMap = false;
    /**
     * Armed by configure and cleared once render calls endOfFrame, so endOfFrame runs at most once
     * per configure call.
     */
    private boolean frameStarted = false;
    /**
     * Maps a Texture3D's hashCode to a one-element array holding the GL texture name generated for
     * it in bindTexture.
     */
    private Hash textureCache = new Hash();
    /**
     * Keyed by shape hashCode; that same hashCode is also used as the shape's display-list name in
     * drawShape.
     */
    private Hash listCache = new Hash();
    /**
     * Lights in GL slot order: entry i is bound to GL_LIGHT1 + i, because GL_LIGHT0 is kept for
     * the scene's own light node (scene node 4).
     */
    private ArrayWrapper.Obj lights = new ArrayWrapper.Obj(4);
    private int offsetX;
    private int offsetY;
    private X3DScene scene;
    /**
     * Scratch colour vectors shared by applyLight and drawShape; each call overwrites them before
     * passing them to GL.
     */
    int[] ambient = new int[4];
    int[] diffuse = new int[4];
    int[] specular = new int[4];
    int[] emission = new int[4];
    float[] lightPosition = new float[4];
    /**
     * Name of a 1×1 white texture that drawShape creates when it is not resident; it lets a spare
     * texture unit multiply in the lit colour.
     */
    int[] defaultTexture = new int[1];
    IntBuffer intBuffer;
    FloatBuffer floatBuffer;
    /**
     * Corner coordinates reused between calls; sortShapes passes it back into boxCorners so the
     * array can be refilled.
     */
    private int[] vertexData;
    /**
     * Depth keys kept in step with the shapes list while sortShapes orders it; key k belongs to
     * the shape at index k.
     */
    ArrayWrapper.Int sortKeys;
    /**
     * Preallocated scratch vertices: projectPolygon uses slots 0–3, projectShape 4–5 and pickShape
     * 6, so nested calls never overwrite each other's working values.
     */
    private Vertex3D_fp[] vertexPool;
    /**
     * Scratch 4×4 matrix filled by transformViewpoint on every call.
     */
    float[] viewMatrix;

    /**
     * Copies the matrix into the scratch array and returns its transpose, since glLoadMatrixf and
     * glMultMatrixf read column-major order. Working on the copy keeps the caller's array out of
     * the transpose; the result is only valid until the next call.
     */
    public float[] transformViewpoint(float[] matrix) {
        ArrayWrapper.copyInto(matrix, this.viewMatrix);
        return Math3D.transpose(this.viewMatrix);
    }

    /**
     * Each direct buffer is 400 bytes in native order, which holds 100 ints or 100 floats. The
     * vertex pool is filled up front so that picking allocates no vertices per frame.
     */
    public GLRenderer_hardware() {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(400);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.intBuffer = byteBuffer.asIntBuffer();
        ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(400);
        byteBuffer2.order(ByteOrder.nativeOrder());
        this.floatBuffer = byteBuffer2.asFloatBuffer();
        this.sortKeys = new ArrayWrapper.Int(4);
        this.vertexPool = new Vertex3D_fp[48];
        int i = 0;
        while (i < this.vertexPool.length) {
            this.vertexPool[i] = new Vertex3D_fp();
            ++i;
        }
        this.viewMatrix = new float[16];
    }

    /**
     * Stores the settings the next render reads: offsetX and offsetY are the pixel that pickShape
     * tests, and setting frameStarted allows one endOfFrame call at the end of that render.
     */
    public void configure(X3DScene scene, Rectangle viewport, Dimension screenSize, int offsetX, int offsetY, boolean multisample, boolean holdFrame) {
        this.scene = scene;
        this.viewport = viewport;
        this.screenSize = screenSize;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.multisample = multisample;
        this.holdFrame = holdFrame;
        this.frameStarted = true;
    }

    /**
     * Draws one frame. It sets global GL state, projection and viewport, then the fixed light with
     * an identity modelview, then the view matrix and graph-wide lights. It collects and sorts
     * shapes, draws each type-21 shape with its local lights added, then picks the touched shape
     * and ends the frame.
     */
    public void render(GL gl) {
        int i;
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        // Standard alpha blending, so the result depends on draw order; sortShapes moves blended
        // shapes to the end for this reason.
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        if (this.multisample) {
            gl.glEnable(GL.GL_MULTISAMPLE);
        } else {
            gl.glDisable(GL.GL_MULTISAMPLE);
        }
        gl.glEnable(GL.GL_POINT_SMOOTH);
        gl.glEnable(GL.GL_LINE_SMOOTH);
        gl.glLightModeli(GL.GL_LIGHT_MODEL_LOCAL_VIEWER, 0);
        gl.glLightModeli(GL.GL_LIGHT_MODEL_COLOR_CONTROL, GL.GL_SINGLE_COLOR);
        gl.glLightModeli(GL.GL_LIGHT_MODEL_COLOR_CONTROL, GL.GL_SEPARATE_SPECULAR_COLOR);
        // Height over width, so the field of view spans the horizontal axis; a 640×480 viewport
        // gives 0.75, and the vertical frustum extent is 0.75 of the horizontal one.
        double aspect = (double)this.viewport.height / this.viewport.width;
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        double fieldOfView = this.scene.viewpointNode.getFloat(0);
        // Half the frustum width at the near plane (scene float 6); near 0.1 and a field of view
        // of 0.785 rad give 0.1 × tan(0.3925) ≈ 0.0414.
        double halfWidth = this.scene.getFloat(6) * Math.tan(fieldOfView / 2.0);
        gl.glFrustum(- halfWidth, halfWidth, - halfWidth * aspect, halfWidth * aspect, this.scene.getFloat(6), this.scene.getFloat(7));
        // GL puts the viewport origin at the bottom left, so the top-based y is flipped: screen
        // height 600, y 100 and height 400 give 600 − 100 − 400 = 100.
        gl.glViewport(this.viewport.x, this.screenSize.height - 0 - this.viewport.y - this.viewport.height, this.viewport.width, this.viewport.height);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The identity modelview is still loaded here, so this light's position is taken in eye
        // space and moves with the camera; applyLight also places it at (0,0,1,1) for this node.
        if (this.scene.getNode(4).getBoolean(4)) {
            this.applyLight((X3DLightNode)this.scene.getNode(4), GL.GL_LIGHT0, gl);
        } else {
            gl.glDisable(GL.GL_LIGHT0);
        }
        // The view matrix must be loaded before the graph lights are applied, because GL
        // transforms a light position by the modelview current at the glLightfv call.
        gl.glLoadMatrixf(this.transformViewpoint(this.scene.getViewpointMatrix()), 0);
        this.lights.clear();
        this.collectLights(this.scene);
        // Lights collected from the whole graph are enabled as GL_LIGHT1 upward, in the
        // depth-first order of collectLights.
        for (i = 0; i < this.lights.getSize(); ++i) {
            this.applyLight((X3DLightNode)this.lights.get(i), GL.GL_LIGHT1 + i, gl);
        }
        // The shape list is rebuilt from scratch every frame, so a shape that is switched off or
        // has zero transparency simply drops out.
        this.shapes.clear();
        this.renderNode(this.scene, gl);
        this.sortShapes(this.shapes);
        // This subtree is walked after sorting, so any shape it adds is appended to the end of the
        // sorted list rather than ordered by depth; drawShape treats that shape as the shadow
        // receiver.
        this.renderNode(this.scene.getNode(5).getNode(27), gl);
        // True only when node 5's boolean 18 is set and its field 27 is marked dirty in this
        // frame.
        this.hasDepthMap = this.scene.getNode(5).getBoolean(18) && this.scene.getNode(5).getField(27).dirty;
        if (this.hasDepthMap) {
            X3DField imageField = this.scene.getNode(5).getNode(27).getNode(0).getNode(1).getNode(5).getField(0);
            // The cleared image is square with side 1 << (int 20 + 5); an int of 3 gives 256, so
            // 256 × 256 = 65536 pixels of mipmap 0 are zeroed.
            i = this.scene.getNode(5).getInt(20) + 5;
            ArrayWrapper.fill(imageField.getImage().getMipmap(0).getPixels(), (1 << i) * (1 << i), 0);
        }
        i = 0;
        while (i < this.shapes.getSize()) {
            X3DShapeNode shape = (X3DShapeNode)this.shapes.get(i);
            int geometryType = shape.getNode(1).getType();
            // Only geometry type 21 passes this test; all other shapes in the list are skipped for
            // drawing.
            if (geometryType != 34 && geometryType != 22 && geometryType == 21) {
                // Appends the enabled local lights found along the shape's ancestor chain to the
                // end of lights and returns how many were added.
                int localLights = GLRenderer_hardware.gatherLights(shape.getParent(), this.lights);
                // Only slots below 7 are applied, keeping to GL_LIGHT1…GL_LIGHT7; with 3 graph
                // lights and 2 local ones, entries 3 and 4 go to GL_LIGHT4 and GL_LIGHT5.
                int light = this.lights.getSize() - localLights;
                while (light < Math.min(7, this.lights.getSize())) {
                    this.applyLight((X3DLightNode)this.lights.get(light), GL.GL_LIGHT1 + light, gl);
                    ++light;
                }
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glPushMatrix();
                // Push and pop around the shape's world matrix keep the view matrix intact for the
                // next shape.
                gl.glMultMatrixf(this.transformViewpoint(shape.worldMatrix), 0);
                // 3.0517578E-5f is 1/32768, the fixed-point scale of the vertex data
                gl.glScalef(3.0517578E-5f, 3.0517578E-5f, 3.0517578E-5f);
                this.drawShape(shape, gl, GL.GL_RENDER);
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glPopMatrix();
                // The same slots are disabled and the local lights removed again, so the next
                // shape starts from the graph-wide lights only.
                light = this.lights.getSize() - localLights;
                while (light < Math.min(7, this.lights.getSize())) {
                    gl.glDisable(GL.GL_LIGHT1 + light);
                    ++light;
                }
                this.lights.removeTail(localLights);
            }
            ++i;
        }
        // No picking while navigating, so touchedShape stays null and testTouch does nothing for
        // that frame.
        if (this.scene.navigating) {
            this.scene.touchedShape = null;
        } else {
            this.scene.touchedShape = this.pickShape(gl, this.offsetX, this.offsetY, this.scene.touchPoint);
        }
        i = 0;
        // All graph lights are switched off after the frame; the next render enables them again
        // from a fresh collection.
        while (i < this.lights.getSize()) {
            gl.glDisable(GL.GL_LIGHT1 + i);
            ++i;
        }
        // With holdFrame set, endOfFrame is not called and frameStarted stays true, so a later
        // render without holdFrame can still end the frame.
        if (!this.holdFrame && this.frameStarted) {
            this.scene.endOfFrame();
            this.frameStarted = false;
        }
    }

    /**
     * Casts the pixel (x, y) at every shape in the list and keeps the best hit that projectShape
     * reports. The winning data is copied into touchPoint, and the shape is returned; with no hit
     * the result is null and touchPoint keeps the 63 marker.
     */
    private X3DShapeNode pickShape(GL gl, int x, int y, Vertex3D_fp touchPoint) {
        X3DShapeNode touched;
        // a depth of 63 marks "no hit"
        touchPoint.invWeight = 63;
        touched = null;
        // Slot 6 is the one pool slot that projectShape and projectPolygon do not touch, so the
        // candidate survives their work.
        Vertex3D_fp hit = this.vertexPool[6];
        int i = 0;
        while (i < this.shapes.getSize()) {
            X3DShapeNode shape = (X3DShapeNode)this.shapes.get(i);
            GLRenderer_hardware.projectShape(this.scene, shape, x, y, this.viewport.width, this.viewport.height, hit, false, this.vertexPool);
            // A shape replaces the current choice only when Math3D.isLess ranks its value below
            // the best so far; the first real hit is always compared against the 63 marker.
            if (hit.invWeight != 63 && Math3D.isLess(hit.invWeight, touchPoint.invWeight)) {
                touched = shape;
                touchPoint.copyFrom(hit);
            }
            ++i;
        }
        return touched;
    }

    /**
     * Tests one screen pixel against one shape and leaves the best triangle hit in result, or 63
     * in result.invWeight if none. The ray is built in the shape's local space: its origin is the
     * eye position from the inverse matrix, and its direction passes through the pixel centre at
     * the focal distance. Only type-21 geometry outside shading modes 6, 7 and 8 can be hit, so
     * the point and line modes drawn by drawShape are never picked.
     */
    public static void projectShape(X3DScene scene, X3DShapeNode shape, int x, int y, int width, int height, Vertex3D_fp result, boolean reuseFacing, Vertex3D_fp[] pool) {
        result.invWeight = 63;
        if (shape.getNode(1).getType() == 21 && shape.shadingMode != 8 && shape.shadingMode != 6 && shape.shadingMode != 7) {
            Vertex3D_fp hit = pool[4];
            Vertex3D_fp ray = pool[5];
            // Packed limits from the near and far clip distances (scene floats 6 and 7); a hit is
            // kept only when Math3D.isLess places it between them.
            int nearLimit = Math3D.toPacked(1.0f / scene.getFloat(6));
            int farLimit = Math3D.toPacked(1.0f / scene.getFloat(7));
            // The distance in pixels at which the viewport spans the field of view; a 640-pixel
            // width with a field of view of 0.785 rad gives 640 / 0.4142 / 2 ≈ 772.6.
            float focalLength = (float)(Math.max(width, height) / Math.tan(scene.viewpointNode.getFloat(0) / 2.0f)) / 2.0f;
            // Elements 3, 7 and 11 of the inverse matrix give the eye position in shape space,
            // stored in 17.15 fixed point as the ray origin.
            ray.x = (int)(shape.inverseMatrix[3] * 32768.0f);
            ray.y = (int)(shape.inverseMatrix[7] * 32768.0f);
            ray.z = (int)(shape.inverseMatrix[11] * 32768.0f);
            // The pixel centre is taken relative to the viewport centre, with y negated because
            // screen rows grow downward; transformPoint's result is read back from elements 12–14.
            Math3D.transformPoint(x + 0.5f - width / 2, - (y + 0.5f - height / 2), - focalLength, shape.inverseMatrix, false);
            // Scales the direction to length 32768, which is 1.0 in 17.15 fixed point.
            float scale = 32768.0f * Math3D.inverseLength(shape.inverseMatrix[12], shape.inverseMatrix[13], shape.inverseMatrix[14]);
            ray.nx = (int)(shape.inverseMatrix[12] * scale);
            ray.ny = (int)(shape.inverseMatrix[13] * scale);
            ray.nz = (int)(shape.inverseMatrix[14] * scale);
            int packedX = Math3D.toPacked(shape.inverseMatrix[3]);
            int packedY = Math3D.toPacked(shape.inverseMatrix[7]);
            int packedZ = Math3D.toPacked(shape.inverseMatrix[11]);
            // bring the eye position to a common exponent (low 6 bits of the packed values)
            int exponent = Math3D.min(Math3D.min(packedX & 63, packedY & 63), packedZ & 63);
            int eyeX = packedX >> Math3D.min(31, 16 + (packedX & 63) - exponent);
            int eyeY = packedY >> Math3D.min(31, 16 + (packedY & 63) - exponent);
            int eyeZ = packedZ >> Math3D.min(31, 16 + (packedZ & 63) - exponent);
            // Extra right shift applied to the dot product below, so the eye terms and the plane
            // distance are compared at one scale.
            int shift = Math3D.nonNegative(exponent - 16);
            int i = 0;
            while (i < shape.polygons.length) {
                Polygon3D polygon = shape.polygons[i];
                if (!reuseFacing) {
                    // A triangle counts as back-facing when its plane distance is not below the
                    // eye's dot product with its normal; callers can pass reuseFacing to keep
                    // flags already computed.
                    polygon.backFacing = polygon.planeDistance >= (eyeX * polygon.normalX + eyeY * polygon.normalY + eyeZ * polygon.normalZ) >> shift;
                }
                // Back faces can only be hit on non-solid shapes, matching the face culling that
                // drawShape enables for solid ones.
                if (!(shape.solid && polygon.backFacing)) {
                    // The sign bit of each vertex slot is masked off before it is scaled by 3 into
                    // an index of the x component in fpCoordinates.
                    GLRenderer_hardware.projectPolygon(shape, hit, ray, polygon, 3 * (shape.getVertexSlot(polygon.vertex0) & Integer.MAX_VALUE), 3 * (shape.getVertexSlot(polygon.vertex1) & Integer.MAX_VALUE), 3 * (shape.getVertexSlot(polygon.vertex2) & Integer.MAX_VALUE), shape.fpCoordinates, pool, scene);
                    // A hit is kept only if it beats the current best and lies between the near
                    // and far limits.
                    if (hit.invWeight != 63) {
                        if (Math3D.isLess(hit.invWeight, result.invWeight)) {
                            if (Math3D.isLess(nearLimit, hit.invWeight)) {
                                if (Math3D.isLess(hit.invWeight, farLimit)) {
                                    result.copyFrom(hit);
                                }
                            }
                        }
                    }
                }
                ++i;
            }
            // The pixel is stored with 15 fractional bits: x = 10 gives 327680.
            result.sx = x << 15;
            result.sy = y << 15;
        }
    }

    /**
     * Intersects the ray with one triangle and, on success, fills hit with a packed inverse view
     * depth, the world position and texture coordinates. On any miss, hit.invWeight stays 63 and
     * the other fields are left as they were.
     */
    private static void projectPolygon(X3DShapeNode shape, Vertex3D_fp hit, Vertex3D_fp ray, Polygon3D polygon, int vertexA, int vertexB, int vertexC, int[] vertices, Vertex3D_fp[] pool, X3DScene scene) {
        hit.invWeight = 63;
        // Pool slots 0–3 are scratch space reserved for this method.
        Vertex3D_fp plane = pool[0];
        Vertex3D_fp intersection = pool[1];
        Point3D_fp barycentric = pool[2];
        Point3D_fp viewPoint = pool[3];
        plane.x = vertices[vertexA];
        plane.y = vertices[vertexA + 1];
        plane.z = vertices[vertexA + 2];
        plane.nx = polygon.normalX;
        plane.ny = polygon.normalY;
        plane.nz = polygon.normalZ;
        // A negative return from the plane test ends the search with no hit.
        if (Vector3D_fp.intersectPlane(ray, plane, intersection) < 0) {
            return;
        }
        intersection.nx = polygon.normalX;
        intersection.ny = polygon.normalY;
        intersection.nz = polygon.normalZ;
        // On success, barycentric.x and barycentric.y hold the weights of vertex B and vertex C,
        // which the texture interpolation below relies on.
        if (!Point3D_fp.intersectTriangle(intersection, vertices, vertexA, vertexB, vertexC, barycentric)) {
            return;
        }
        Point3D_fp.transform(intersection.x, intersection.y, intersection.z, shape.fixedViewMatrix, viewPoint);
        // The depth value is taken from the view-space z of the hit; z = −65536 gives 0.5 before
        // packing.
        hit.invWeight = Math3D.toPacked(-32768.0f / viewPoint.z);
        // The hit is scaled back from 17.15 units, taken to world space, and stored again in 17.15
        // fixed point.
        Math3D.transformPoint(intersection.x * 3.0517578E-5f, intersection.y * 3.0517578E-5f, intersection.z * 3.0517578E-5f, shape.worldMatrix, true);
        hit.x = (int)(shape.worldMatrix[12] * 32768.0f);
        hit.y = (int)(shape.worldMatrix[13] * 32768.0f);
        hit.z = (int)(shape.worldMatrix[14] * 32768.0f);
        // Texture coordinates default to zero, so a hit on an untextured shape, or one whose
        // lookup throws below, reports (0, 0).
        hit.ty = hit.tx = 0;
        if (shape.textures == null) return;
        if (shape.textures.length <= 0) return;
        try {
            int[] texCoords = shape.textures[0].getIntArray(0);
            int slotA = shape.getTexSlot(polygon.tex0);
            int slotB = shape.getTexSlot(polygon.tex1);
            int slotC = shape.getTexSlot(polygon.tex2);
            int uA = texCoords[2 * slotA];
            int vA = texCoords[2 * slotA + 1];
            int uB = texCoords[2 * slotB];
            int vB = texCoords[2 * slotB + 1];
            int uC = texCoords[2 * slotC];
            int vC = texCoords[2 * slotC + 1];
            // Linear interpolation across the triangle: A plus the B − A and C − A differences
            // weighted by the barycentric values.
            int u = uA + Point3D_fp.multiplyLow(uB - uA, barycentric.x) + Point3D_fp.multiplyLow(uC - uA, barycentric.y);
            int v = vA + Point3D_fp.multiplyLow(vB - vA, barycentric.x) + Point3D_fp.multiplyLow(vC - vA, barycentric.y);
            if (shape.textureMatrices.length <= 0 || shape.textureMatrices[0] == null) {
                // With no texture matrix, the interpolated coordinates are only shifted left by 9
                // bits.
                hit.tx = u << 9;
                hit.ty = v << 9;
                return;
            }
            int[] textureMatrix = shape.textureMatrices[0];
            // Applies row 0 of a 2×3 affine texture matrix (row 1 on the next line); because <<
            // binds looser than +, the whole sum, offset included, is shifted by 9.
            hit.tx = (Point3D_fp.multiplyFixed(textureMatrix[0], u) + Point3D_fp.multiplyFixed(textureMatrix[1], v) + textureMatrix[2] << 9);
            hit.ty = (Point3D_fp.multiplyFixed(textureMatrix[3], u) + Point3D_fp.multiplyFixed(textureMatrix[4], v) + textureMatrix[5] << 9);
        }
        catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            // incomplete texture coordinates leave the hit without a texture position
        }
    }

    /**
     * Only the shape that the last render picked is tested; for any other shape, result is left
     * untouched.
     */
    public void testTouch(X3DShapeNode shape, int x, int y, Vertex3D_fp result) {
        if (shape.equals(this.scene.touchedShape)) {
            GLRenderer_hardware.projectShape(this.scene, shape, x, y, this.viewport.width, this.viewport.height, result, false, this.vertexPool);
        }
    }

    /**
     * Only raises a flag; the deletion waits for display, where a GL object is available.
     */
    public void markCacheDirty() {
        this.cacheDirty = true;
    }

    /**
     * Depth-first over every child of every node, so lights under unselected type-44 or type-24
     * branches are collected too; a type-33 node is added when its boolean 5 is set.
     */
    private void collectLights(X3DNode node) {
        if (node.getType() == 33 && node.getBoolean(5)) {
            this.lights.add(node);
        }
        X3DNode[] children = node.getChildren();
        int i = 0;
        while (i < children.length) {
            this.collectLights(children[i]);
            ++i;
        }
    }

    /**
     * Recurses to the root first, so lights are added root-first and the closest ancestor's lights
     * come last. At each level it adds the type-14 children whose boolean 4 is set, and it returns
     * the total added along the chain. For example, one enabled light under the root and one under
     * the shape's parent are added in that order, giving 2.
     */
    private static int gatherLights(X3DNode node, ArrayWrapper.Obj found) {
        int count = 0;
        if (node.getParent() != null) {
            count = GLRenderer_hardware.gatherLights(node.getParent(), found);
        }
        X3DNode[] children = node.getChildren();
        int i = 0;
        while (i < children.length) {
            if (children[i].getType() == 14) {
                if (!children[i].getBoolean(4)) {
                    ++i;
                    continue;
                }
                found.add(children[i]);
                ++count;
            }
            ++i;
        }
        return count;
    }

    /**
     * Converts a light node into GL light parameters for slot lightId and enables that slot. Type
     * 14 is directional (w = 0), using the negated direction, since GL takes the direction toward
     * the light; type 33 is positional (w = 1) at its scaled location. Any other type leaves color
     * and intensities at 0, so the slot is enabled as black.
     */
    private void applyLight(X3DLightNode light, int lightId, GL gl) {
        int color = 0;
        int intensity = 0;
        int ambientIntensity = 0;
        if (light.getType() == 14) {
            color = light.getInt(1);
            // A float intensity of 0.8 becomes 204 on the 0–255 scale that scaleColor takes.
            intensity = (int)(255.0f * light.getFloat(3));
            ambientIntensity = (int)(255.0f * light.getFloat(0));
            int[] direction = light.getIntArray(2);
            Math3D.transformPoint(direction[0], direction[1], direction[2], light.worldMatrix, false);
            this.lightPosition[0] = - light.worldMatrix[12];
            this.lightPosition[1] = - light.worldMatrix[13];
            this.lightPosition[2] = - light.worldMatrix[14];
            this.lightPosition[3] = 0.0f;
            // The scene's own light overrides the direction with an eye-space position of
            // (0,0,1,1); render applies it under an identity modelview.
            if (light.equals(this.scene.getNode(4))) {
                this.lightPosition[0] = 0.0f;
                this.lightPosition[1] = 0.0f;
                this.lightPosition[2] = 1.0f;
                this.lightPosition[3] = 1.0f;
            }
        } else if (light.getType() == 33) {
            int[] location = light.getIntArray(4);
            Math3D.transformPoint(location[0] * 3.0517578E-5f, location[1] * 3.0517578E-5f, location[2] * 3.0517578E-5f, light.worldMatrix, true);
            this.lightPosition[0] = light.worldMatrix[12];
            this.lightPosition[1] = light.worldMatrix[13];
            this.lightPosition[2] = light.worldMatrix[14];
            this.lightPosition[3] = 1.0f;
            light.getIntArray(1);
            color = light.getInt(2);
            intensity = (int)(255.0f * light.getFloat(3));
            ambientIntensity = (int)(255.0f * light.getFloat(0));
        }
        int ambientColor = Math3D.scaleColor(ambientIntensity, color);
        int diffuseColor = Math3D.scaleColor(intensity, color);
        int specularColor = Math3D.scaleColor(intensity, color);
        // 8-bit channels are widened to GL's full-range integer components
        this.ambient[0] = (ambientColor & 16711680) << 7;
        this.ambient[1] = (ambientColor & 65280) << 15;
        this.ambient[2] = (ambientColor & 255) << 23;
        // A full channel of 0xFF becomes 0x7F800000, close to Integer.MAX_VALUE, which GL reads as
        // 1.0; alpha is always exactly 1.0.
        this.ambient[3] = Integer.MAX_VALUE;
        this.diffuse[0] = (diffuseColor & 16711680) << 7;
        this.diffuse[1] = (diffuseColor & 65280) << 15;
        this.diffuse[2] = (diffuseColor & 255) << 23;
        this.diffuse[3] = Integer.MAX_VALUE;
        this.specular[0] = (specularColor & 16711680) << 7;
        this.specular[1] = (specularColor & 65280) << 15;
        this.specular[2] = (specularColor & 255) << 23;
        this.specular[3] = Integer.MAX_VALUE;
        gl.glLightiv(lightId, GL.GL_AMBIENT, this.ambient, 0);
        gl.glLightiv(lightId, GL.GL_DIFFUSE, this.diffuse, 0);
        gl.glLightiv(lightId, GL.GL_SPECULAR, this.specular, 0);
        // The position is transformed by the modelview current at this call, so callers must load
        // the intended matrix first.
        gl.glLightfv(lightId, GL.GL_POSITION, this.lightPosition, 0);
        gl.glEnable(lightId);
    }

    /**
     * Orders the list by a depth key, largest first, then moves shapes that need blending to the
     * end. The key for each shape is the largest view-space z among the eight corners that
     * boxCorners builds from int arrays 2 and 3.
     */
    private void sortShapes(ArrayWrapper.Obj list) {
        this.sortKeys.clear();
        Point3D_fp corner = new Vertex3D_fp();
        int i = 0;
        while (i < list.getSize()) {
            X3DShapeNode shape = (X3DShapeNode)list.get(i);
            this.vertexData = Point3D_fp.boxCorners(shape.getIntArray(2), shape.getIntArray(3), this.vertexData);
            int farthest = Integer.MIN_VALUE;
            int j = 0;
            while (j < this.vertexData.length) {
                Point3D_fp.transform(this.vertexData[j], this.vertexData[j + 1], this.vertexData[j + 2], shape.fixedViewMatrix, corner);
                farthest = Math.max(farthest, corner.z);
                j += 3;
            }
            // Keys are added in list order, so sortKeys index k matches list index k until the
            // sort below moves them together.
            this.sortKeys.add(farthest);
            ++i;
        }
        // order by depth key, largest first
        int k = 0;
        while (k < list.getSize()) {
            int key = this.sortKeys.get(k);
            Object item = list.get(k);
            int m = k;
            // Moves the item down one step at a time past every smaller key, swapping list and key
            // entries together; equal keys keep their order.
            while (--m >= 0) {
                if (key <= this.sortKeys.get(m)) continue;
                list.set(m + 1, list.get(m));
                list.set(m, item);
                this.sortKeys.set(m + 1, this.sortKeys.get(m));
                this.sortKeys.set(m, key);
            }
            ++k;
        }
        // shapes that need blending are moved to the end of the list
        int n = list.getSize();
        // Walking from the end and re-appending each blended shape reverses their order among
        // themselves: [A, T1, B, T2] becomes [A, B, T2, T1].
        while (--n >= 0) {
            X3DShapeNode shape = (X3DShapeNode)list.get(n);
            // A shape stays in place only if its transparency is at least 255, which acts as fully
            // opaque, and its found texture either does not exist or has no alpha image.
            if (shape.transparency >= 255 && (shape.findTexture(GLRenderer_hardware.decodeString("")) == null || !shape.findTexture(GLRenderer_hardware.decodeString("")).getImage(0).hasAlphaImage())) continue;
            list.remove(shape);
            list.add(shape);
        }
    }

    /**
     * Walks the graph and appends the shapes to draw. Type 44 visits only one chosen child, type
     * 24 visits one child chosen by distance and returns, and any other node visits all its
     * children. Shapes are appended after their children, and only type-39 nodes with boolean 5
     * set and transparency above 0 are added.
     */
    private void renderNode(X3DNode node, GL gl) {
        X3DNode[] children = node.getChildren();
        boolean enabled = true;
        if (!enabled) {
            return;
        }
        if (node.getType() == 44) {
            // only the child selected by field 1 is visited
            if (node.getInt(1) >= 0 && node.getInt(1) < node.getChildren().length) {
                this.renderNode(node.getChildren()[node.getInt(1)], gl);
            }
        } else {
            if (node.getType() == 24) {
                // picks a child by the viewer's distance against the range list
                Math3D.multiply(this.scene.getViewpointMatrix(), node.worldMatrix, this.scene.tempMatrix);
                int[] center = node.getIntArray(1);
                Math3D.transformPoint(center[0] * 3.0517578E-5f, center[1] * 3.0517578E-5f, center[2] * 3.0517578E-5f, this.scene.tempMatrix, true);
                // Viewer-to-centre distance in 17.15 units; a centre 10 units away gives 327680.
                float distance = 32768.0f * Math3D.length(this.scene.tempMatrix[12], this.scene.tempMatrix[13], this.scene.tempMatrix[14]);
                int level = node.getIntArray(2).length;
                while (--level >= 0) {
                    // Ranges are scanned from the last down, and the first one the distance
                    // exceeds selects child level + 1. With ranges [10, 20], a distance of 25
                    // picks child 2 and 15 picks child 1.
                    if (!(distance > node.getIntArray(2)[level])) continue;
                    this.renderNode(node.getChildren()[level + 1], gl);
                    break;
                }
                // If no range is exceeded (for example, a distance of 5 above), the loop ends at
                // −1 and child 0 is drawn.
                if (level < 0 && node.getChildren().length > 0) {
                    this.renderNode(node.getChildren()[0], gl);
                }
                return;
            }
            int i = 0;
            while (i < children.length) {
                this.renderNode(children[i], gl);
                ++i;
            }
        }
        // updateMatrices runs before the shape is queued, so the matrices that sortShapes, render
        // and picking read are current for this frame.
        if (node.getType() == 39 && node.getBoolean(5) && ((X3DShapeNode)node).transparency > 0) {
            ((X3DShapeNode)node).updateMatrices(this.scene);
            this.shapes.add(node);
        }
    }

    /**
     * Binds the GL texture cached for this Texture3D, creating it when missing. A texture that is
     * not resident, whether new or evicted, gets its filters set and every level uploaded with
     * glTexImage2D. A resident one is re-uploaded in place only when needsRebuild or reload is
     * true.
     */
    private static void bindTexture(Texture3D texture, boolean smooth, boolean mipmap, boolean reload, GL gl, Hash cache) {
        int[] textureId = (int[])cache.get(texture.hashCode());
        // Residency is queried only for a cached name; a new texture counts as not resident and
        // takes the full upload path.
        boolean resident = textureId != null && gl.glAreTexturesResident(1, textureId, 0, new byte[1], 0);
        if (textureId == null) {
            textureId = new int[1];
            gl.glGenTextures(1, textureId, 0);
            cache.put(texture.hashCode(), textureId);
        }
        gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);
        if (!resident) {
            int filter = smooth ? GL.GL_LINEAR : GL.GL_NEAREST;
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, filter);
            // With mipmaps, minification takes the nearest level and blends between two levels
            // when smooth, or takes the nearest texel from the nearest level otherwise.
            filter = mipmap ? (smooth ? GL.GL_NEAREST_MIPMAP_LINEAR : GL.GL_NEAREST_MIPMAP_NEAREST) : filter;
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, filter);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
            // Mip sizes are used as exponents: a 256×64 texture gives 8 and 6, so levels 0 through
            // 8 are uploaded, nine in all.
            int levels = mipmap ? Math.max(texture.getMipWidth(0), texture.getMipHeight(0)) : 1;
            int level = 0;
            while (level <= levels) {
                // BGRA with UNSIGNED_INT_8_8_8_8_REV reads each packed 0xAARRGGBB int as stored,
                // so the pixel arrays need no byte reordering.
                gl.glTexImage2D(GL.GL_TEXTURE_2D, level, 4, 1 << Math3D.nonNegative(texture.getMipWidth(level)), 1 << Math3D.nonNegative(texture.getMipHeight(level)), 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(texture.getMipmap(level).getPixels()));
                ++level;
            }
        } else if (texture.needsRebuild() || reload) {
            int levels = mipmap ? Math.max(texture.getMipWidth(0), texture.getMipHeight(0)) : 1;
            int level = 0;
            while (level <= levels) {
                gl.glTexSubImage2D(GL.GL_TEXTURE_2D, level, 0, 0, 1 << Math3D.nonNegative(texture.getMipWidth(level)), 1 << Math3D.nonNegative(texture.getMipHeight(level)), GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(texture.getMipmap(level).getPixels()));
                ++level;
            }
        }
    }

    /**
     * Sets texture units, material, culling, lighting and polygon mode for one shape, then draws
     * its geometry through a cached display list. Only the geometry goes into the list; all the
     * state above it is set afresh on every call. The shadow receiver, textured shapes and plain
     * shapes take separate texture paths on units 0 and 1, and unit 2 or unit 0 then takes a
     * sphere map, a white modulation texture or nothing.
     */
    private void drawShape(X3DShapeNode shape, GL gl, int renderMode) {
        int mode = shape.shadingMode;
        // With no graph lights and the scene light off, every mode except 4 falls back to 5, which
        // is drawn unlit.
        if (this.lights.getSize() == 0 && !this.scene.getNode(4).getBoolean(4) && shape.shadingMode != 4) {
            mode = 5;
        }
        int[] texCoords = shape.hasTextureCoords ? shape.textures[0].getIntArray(0) : null;
        X3DNode textureNode = shape.findTexture(GLRenderer_hardware.decodeString(""));
        // A shape counts as textured only with texture coordinates and either a colour image with
        // a colour level above 0 or an alpha image with an alpha level above 0.
        boolean textured = shape.hasTextureCoords && (textureNode.getImage(0).hasColorImage() && shape.colorTextureLevel > 0 || textureNode.getImage(0).hasAlphaImage() && shape.alphaTextureLevel > 0);
        if (this.hasDepthMap) {
            if (shape.equals(this.scene.getNode(5).getNode(27))) {
                Renderer.prepareShadowReceiver(shape, this.scene);
            } else {
                Renderer.castShadow(shape, this.scene, this.vertexPool);
            }
        }
        // The shadow receiver takes its RGB from the shape's diffuse colour as a constant, and its
        // alpha from the texture bound on unit 1.
        if (shape.equals(this.scene.getNode(5).getNode(27))) {
            Texture3D image = textureNode.getImage(0);
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glActiveTexture(GL.GL_TEXTURE1);
            gl.glEnable(GL.GL_TEXTURE_2D);
            if (image.hasAlphaImage()) {
                GLRenderer_hardware.bindTexture(image, this.scene.getNode(5).getBoolean(5), false, this.hasDepthMap, gl, this.textureCache);
            }
            gl.glMatrixMode(GL.GL_TEXTURE);
            gl.glLoadIdentity();
            // Texture coordinates are sent as 17.15 integers, so the texture matrix scales them by
            // 1/32768 and negates t to flip the image vertically.
            gl.glScalef(3.0517578E-5f, -3.0517578E-5f, 1.0f);
            gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, new int[]{(shape.diffuseColor & 16711680) << 7, (shape.diffuseColor & 65280) << 15, (shape.diffuseColor & 255) << 23, shape.transparency << 23}, 0);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_REPLACE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_CONSTANT);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_MODULATE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_TEXTURE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
        } else if (textured) {
            Texture3D image = textureNode.getImage(0);
            int colorLevel = textureNode.getImage(0).hasColorImage() ? shape.colorTextureLevel : 0;
            int alphaLevel = textureNode.getImage(0).hasAlphaImage() ? shape.alphaTextureLevel : 0;
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glEnable(GL.GL_TEXTURE_2D);
            // Alpha for unit 0: alphaLevel 128 with transparency 255 gives 127 × 255 / (255 − 127)
            // = 253, and alphaLevel 255 or more gives 0.
            int blendedAlpha = alphaLevel < 255 ? (255 - alphaLevel) * shape.transparency / (255 - (alphaLevel * shape.transparency >> 8)) : 0;
            // Unit 0 outputs only this constant (the diffuse colour plus the alpha above),
            // ignoring its own texture; unit 1 then mixes in the image.
            int[] envColor = new int[]{(shape.diffuseColor & 16711680) << 7, (shape.diffuseColor & 65280) << 15, (shape.diffuseColor & 255) << 23, blendedAlpha << 23};
            gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, envColor, 0);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_REPLACE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_REPLACE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_CONSTANT);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_CONSTANT);
            gl.glActiveTexture(GL.GL_TEXTURE1);
            gl.glEnable(GL.GL_TEXTURE_2D);
            GLRenderer_hardware.bindTexture(image, this.scene.getNode(5).getBoolean(5), this.scene.getNode(5).getBoolean(6), false, gl, this.textureCache);
            gl.glMatrixMode(GL.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glScalef(3.0517578E-5f, -3.0517578E-5f, 1.0f);
            X3DNode[] transforms = shape.getNode(0).getNode(2).getNodeArray(0);
            if (transforms.length > 0 && transforms[0] != null) {
                int[] translation = transforms[0].getIntArray(3);
                int[] center = transforms[0].getIntArray(0);
                int[] scale = transforms[0].getIntArray(2);
                float rotation = transforms[0].getFloat(1);
                // -C x S x R x C x T, as X3DShapeNode.buildTextureMatrices; the coordinates are still in
                // 17.15 units here (the scale above applies last), so the translations stay in them too
                gl.glTranslatef(- center[0], - center[1], 0.0f);
                gl.glScalef(scale[0] * 3.0517578E-5f, scale[1] * 3.0517578E-5f, 1.0f);
                // Converts the rotation from radians to degrees for glRotatef; 1.5708 gives 90.
                gl.glRotatef((float)(rotation * 180.0f / 3.141592653589793), 0.0f, 0.0f, 1.0f);
                gl.glTranslatef(center[0], center[1], 0.0f);
                gl.glTranslatef(translation[0], translation[1], 0.0f);
            }
            gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, new int[]{(colorLevel & 16711680) << 7, (colorLevel & 65280) << 15, (colorLevel & 255) << 23, alphaLevel << 23}, 0);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
            // INTERPOLATE outputs texture × constant + previous × (1 − constant), so the
            // constant's levels set how much of the image replaces unit 0's colour.
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_INTERPOLATE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_TEXTURE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_RGB, GL.GL_PREVIOUS);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE2_RGB, GL.GL_CONSTANT);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND2_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_INTERPOLATE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_TEXTURE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_ALPHA, GL.GL_PREVIOUS);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_ALPHA, GL.GL_SRC_ALPHA);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE2_ALPHA, GL.GL_CONSTANT);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND2_ALPHA, GL.GL_SRC_ALPHA);
        } else {
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glActiveTexture(GL.GL_TEXTURE1);
            gl.glDisable(GL.GL_TEXTURE_2D);
        }
        gl.glActiveTexture(GL.GL_TEXTURE2);
        gl.glDisable(GL.GL_TEXTURE_2D);
        // Unit 2 is first turned off, and then the unit for the following setup is chosen: unit 2
        // when textured, because units 0 and 1 are taken, and unit 0 otherwise.
        gl.glActiveTexture(textured ? GL.GL_TEXTURE2 : GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_2D);
        if (shape.equals(this.scene.getNode(5).getNode(27))) {
            gl.glDisable(GL.GL_TEXTURE_2D);
        } else if (mode == 4) {
            gl.glMatrixMode(GL.GL_TEXTURE);
            gl.glLoadIdentity();
            // Mode 4 maps a sphere environment texture with t flipped, blended over the earlier
            // result by the shininess level, for example 255 for the full environment.
            gl.glScalef(1.0f, -1.0f, 1.0f);
            GLRenderer_hardware.bindTexture(shape.texture, this.scene.getNode(5).getBoolean(5), this.scene.getNode(5).getBoolean(6), false, gl, this.textureCache);
            gl.glTexGeni(GL.GL_S, GL.GL_TEXTURE_GEN_MODE, GL.GL_SPHERE_MAP);
            gl.glTexGeni(GL.GL_T, GL.GL_TEXTURE_GEN_MODE, GL.GL_SPHERE_MAP);
            gl.glEnable(GL.GL_TEXTURE_GEN_S);
            gl.glEnable(GL.GL_TEXTURE_GEN_T);
            int[] envColor = new int[]{shape.shininess << 23, shape.shininess << 23, shape.shininess << 23, shape.transparency << 23};
            gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, envColor, 0);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_INTERPOLATE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_TEXTURE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_RGB, GL.GL_PREVIOUS);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE2_RGB, GL.GL_CONSTANT);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND2_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_REPLACE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_PREVIOUS);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
        } else if (textured) {
            if (!gl.glAreTexturesResident(1, this.defaultTexture, 0, new byte[1], 0)) {
                gl.glGenTextures(1, this.defaultTexture, 0);
                gl.glBindTexture(GL.GL_TEXTURE_2D, this.defaultTexture[0]);
                // The single texel is −1, all bits set, which reads as opaque white.
                gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 1, 1, 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(new int[]{-1}));
            }
            gl.glBindTexture(GL.GL_TEXTURE_2D, this.defaultTexture[0]);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_MODULATE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_PRIMARY_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_RGB, GL.GL_PREVIOUS);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_MODULATE);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_PRIMARY_COLOR);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_ALPHA, GL.GL_PREVIOUS);
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_ALPHA, GL.GL_SRC_ALPHA);
        } else {
            gl.glDisable(GL.GL_TEXTURE_2D);
        }
        // Ambient material is a grey from the 0–255 intensity: 51 << 23 ≈ 0.2 of full scale.
        this.ambient[0] = shape.ambientIntensity << 23;
        this.ambient[1] = shape.ambientIntensity << 23;
        this.ambient[2] = shape.ambientIntensity << 23;
        this.ambient[3] = Integer.MAX_VALUE;
        // Textured shapes use a white diffuse, so the lit primary colour that the modulation unit
        // applies is pure lighting.
        if (textured) {
            this.diffuse[2] = Integer.MAX_VALUE;
            this.diffuse[1] = Integer.MAX_VALUE;
            this.diffuse[0] = Integer.MAX_VALUE;
        } else {
            this.diffuse[0] = (shape.diffuseColor & 16711680) << 7;
            this.diffuse[1] = (shape.diffuseColor & 65280) << 15;
            this.diffuse[2] = (shape.diffuseColor & 255) << 23;
        }
        // OR-ing in the low 23 bits makes 255 map exactly to Integer.MAX_VALUE (1.0); 128 gives
        // 0x407FFFFF, about 0.5.
        this.diffuse[3] = shape.transparency << 23 | 8388607;
        this.specular[0] = (shape.specularColor & 16711680) << 7;
        this.specular[1] = (shape.specularColor & 65280) << 15;
        this.specular[2] = (shape.specularColor & 255) << 23;
        this.specular[3] = Integer.MAX_VALUE;
        this.emission[0] = (shape.emissiveColor & 16711680) << 7;
        this.emission[1] = (shape.emissiveColor & 65280) << 15;
        this.emission[2] = (shape.emissiveColor & 255) << 23;
        this.emission[3] = Integer.MAX_VALUE;
        gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, this.ambient, 0);
        gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE, this.diffuse, 0);
        gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, this.specular, 0);
        gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, this.emission, 0);
        // GL shininess runs from 0 to 128, so the 0–255 value is halved: 255 gives 127.5.
        gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, shape.shininess / 2.0f);
        // The same diffuse is set as the current colour so that unlit modes draw in the material
        // colour.
        gl.glColor4iv(this.diffuse, 0);
        if (shape.solid) {
            gl.glEnable(GL.GL_CULL_FACE);
            gl.glCullFace(GL.GL_BACK);
        } else {
            gl.glDisable(GL.GL_CULL_FACE);
        }
        if (shape.ccw) {
            gl.glFrontFace(GL.GL_CCW);
        } else {
            gl.glFrontFace(GL.GL_CW);
        }
        // Modes 5 and 4 draw unlit, mode 1 is lit with one normal per triangle, and all other
        // modes are lit with smooth shading.
        if (mode == 5 || mode == 4) {
            gl.glDisable(GL.GL_LIGHTING);
        } else if (mode == 1) {
            gl.glEnable(GL.GL_LIGHTING);
        } else {
            gl.glShadeModel(GL.GL_SMOOTH);
            gl.glEnable(GL.GL_LIGHTING);
        }
        // Mode 8 draws vertices as points, and modes 6 and 7 draw lines; all three turn lighting
        // off.
        if (mode == 8) {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_POINT);
            gl.glDisable(GL.GL_LIGHTING);
        } else if (mode == 6 || mode == 7) {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glDisable(GL.GL_LIGHTING);
            // When node 5's boolean 13 is set, int 14 replaces the line colour, keeping the
            // shape's transparency as alpha.
            if (this.scene.getNode(5).getBoolean(13)) {
                int lineColor = this.scene.getNode(5).getInt(14);
                this.diffuse[0] = (lineColor & 16711680) << 7;
                this.diffuse[1] = (lineColor & 65280) << 15;
                this.diffuse[2] = (lineColor & 255) << 23;
                this.diffuse[3] = shape.transparency << 23 | 8388607;
                gl.glColor4iv(this.diffuse, 0);
            }
            shape.cullFaces();
        } else {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        }
        // Blended shapes test depth without writing it, so the shapes behind them, drawn before
        // them in the sorted list, stay visible.
        if (shape.transparency < 255) {
            gl.glDepthMask(false);
        } else {
            gl.glDepthMask(true);
        }
        // A dirty switch on the scene light forces a rebuild for every shape except those whose
        // own mode is 5.
        boolean rebuild = shape.changed;
        if (this.scene.getNode(4).getField(4).dirty && shape.shadingMode != 5) {
            rebuild = true;
        }
        // The list is recorded again when it is missing, when a rebuild is needed, or in mode 7
        // while the scene needs rendering; otherwise the recorded list is replayed.
        if (this.listCache.get(shape.hashCode()) == null || rebuild || mode == 7 && this.scene.needsRendering()) {
            if (shape.polygons != null) {
                shape.changed = false;
                // If polygons is null, nothing is drawn or cached, and the next call tries again.
                this.listCache.put(shape.hashCode(), shape);
                // COMPILE_AND_EXECUTE draws while it records, so a rebuilt shape still shows in
                // this frame.
                gl.glNewList(shape.hashCode(), GL.GL_COMPILE_AND_EXECUTE);
                // The modelview is scaled by 1/32768, which would shrink the normals;
                // RESCALE_NORMAL restores them to unit length under that uniform scale.
                gl.glEnable(GL.GL_RESCALE_NORMAL);
                if (mode == 7) {
                    int i = 0;
                    while (i < shape.polygons.length) {
                        Polygon3D polygon = shape.polygons[i];
                        // An edge index below 0 means no edge; otherwise shape.flags decides
                        // whether that edge is drawn as its own two-point line.
                        boolean edgeA = polygon.edge0 >= 0 && shape.flags.data[polygon.edge0];
                        boolean edgeB = polygon.edge1 >= 0 && shape.flags.data[polygon.edge1];
                        boolean edgeC = polygon.edge2 >= 0 && shape.flags.data[polygon.edge2];
                        if (edgeA) {
                            gl.glBegin(GL.GL_LINE_STRIP);
                            gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex0));
                            gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex1));
                            gl.glEnd();
                        }
                        if (edgeB) {
                            gl.glBegin(GL.GL_LINE_STRIP);
                            gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex1));
                            gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex2));
                            gl.glEnd();
                        }
                        if (edgeC) {
                            gl.glBegin(GL.GL_LINE_STRIP);
                            gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex2));
                            gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex0));
                            gl.glEnd();
                        }
                        ++i;
                    }
                } else {
                    gl.glEdgeFlag(true);
                    int i = 0;
                    while (i < shape.polygons.length) {
                        int index;
                        Polygon3D polygon = shape.polygons[i];
                        // Each triangle is tagged with its polygon index on the name stack; the
                        // name only matters in GL selection mode.
                        gl.glPushName(i);
                        gl.glBegin(GL.GL_TRIANGLES);
                        // Face normals are 15-bit fractions shifted left by 16, so glNormal3i,
                        // which maps the full int range to ±1, receives 32767 << 16 ≈ 1.0.
                        if (mode == 1) {
                            gl.glNormal3i(polygon.normalX << 16, polygon.normalY << 16, polygon.normalZ << 16);
                        }
                        if (mode == 7) {
                            gl.glEdgeFlag(polygon.edge0 >= 0 && shape.flags.data[polygon.edge0]);
                        } else if (mode != 6) {
                            // Smooth modes fetch one normal per vertex from normalCache, through
                            // the slot that getLightSlot returns.
                            if (mode != 5 && mode != 1) {
                                index = 3 * shape.getLightSlot(polygon.normal0);
                                gl.glNormal3i(shape.normalCache[index] << 16, shape.normalCache[index + 1] << 16, shape.normalCache[index + 2] << 16);
                            }
                            // Texture coordinates go to unit 1, where the image is bound, and stay
                            // in 17.15 form for the texture matrix set up earlier.
                            if (texCoords != null) {
                                index = 2 * shape.getTexSlot(polygon.tex0);
                                gl.glMultiTexCoord2i(GL.GL_TEXTURE1, texCoords[index], texCoords[index + 1]);
                            }
                        }
                        gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex0));
                        if (mode == 7) {
                            gl.glEdgeFlag(polygon.edge1 >= 0 && shape.flags.data[polygon.edge1]);
                        } else if (mode != 6) {
                            if (mode != 5 && mode != 1) {
                                index = 3 * shape.getLightSlot(polygon.normal1);
                                gl.glNormal3i(shape.normalCache[index] << 16, shape.normalCache[index + 1] << 16, shape.normalCache[index + 2] << 16);
                            }
                            if (texCoords != null) {
                                index = 2 * shape.getTexSlot(polygon.tex1);
                                gl.glMultiTexCoord2i(GL.GL_TEXTURE1, texCoords[index], texCoords[index + 1]);
                            }
                        }
                        gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex1));
                        if (mode == 7) {
                            gl.glEdgeFlag(polygon.edge2 >= 0 && shape.flags.data[polygon.edge2]);
                        } else if (mode != 6) {
                            if (mode != 5 && mode != 1) {
                                index = 3 * shape.getLightSlot(polygon.normal2);
                                gl.glNormal3i(shape.normalCache[index] << 16, shape.normalCache[index + 1] << 16, shape.normalCache[index + 2] << 16);
                            }
                            if (texCoords != null) {
                                index = 2 * shape.getTexSlot(polygon.tex2);
                                gl.glMultiTexCoord2i(GL.GL_TEXTURE1, texCoords[index], texCoords[index + 1]);
                            }
                        }
                        gl.glVertex3iv(shape.fpCoordinates, 3 * shape.getVertexSlot(polygon.vertex2));
                        gl.glEnd();
                        gl.glPopName();
                        ++i;
                    }
                }
                gl.glEndList();
            }
        } else {
            gl.glCallList(shape.hashCode());
        }
    }

    @Override
    public void init(GLAutoDrawable drawable) {
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        Hash.Enum entries;
        GL gl = drawable.getGL();
        // Cached names are released only here, inside display, where the drawable's GL object is
        // at hand.
        if (this.cacheDirty) {
            this.cacheDirty = false;
            entries = this.listCache.keys();
            while (entries.hasMoreElements()) {
                int list = ((Hash.WF3DInt)entries.nextElement()).value;
                // Each key's value is a shape hashCode used as a list name; glIsList skips any
                // name that GL does not hold as a list.
                if (gl.glIsList(list)) {
                    gl.glDeleteLists(list, 1);
                }
            }
            this.listCache.clear();
            entries = this.textureCache.elements();
            while (entries.hasMoreElements()) {
                gl.glDeleteTextures(1, (int[])entries.nextElement(), 0);
            }
            this.textureCache.clear();
        }
        this.render(gl);
    }

    /**
     * render sets the viewport and projection on every frame from the values given to configure,
     * so nothing is done on resize.
     */
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
    }

    @Override
    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
    }

    // XORs each character with a repeating five-character key
    private static String decodeString(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            // XOR of two 16-bit values always fits in a char, so the cast loses no bits and the
            // output has the same length as the input.
            int decoded = chars[i] ^ ("~5Sxp".toCharArray()[i % 5] & 0xFFFF);
            chars[i] = (char)decoded;
        }
        return new String(chars);
    }
}
