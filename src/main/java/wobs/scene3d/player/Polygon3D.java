package wobs.scene3d.player;

/** A triangle of a shape: slot indices of its three corners, its face normal and edge ids */
public class Polygon3D {

    /** Vertex slots of the corners */
    public int vertex0, vertex1, vertex2;

    /** Lighting slots (normal indices) of the corners */
    public int normal0, normal1, normal2;

    /** Texture slots of the corners */
    public int tex0, tex1, tex2;

    /** Values of the geometry's first child node for the corners */
    public int texCoord0, texCoord1, texCoord2;

    /** Face normal, signed 17.15 */
    public int normalX, normalY, normalZ;

    /** Dot product of the first corner with the face normal */
    public int planeDistance;

    /** Ids of the edges vertex0-vertex1, vertex1-vertex2 and vertex2-vertex0 */
    public int edge0, edge1, edge2;

    /** True if the corners are lit with the face normal */
    public boolean flatNormal;

    /** True if the face points away from the viewpoint */
    public boolean backFacing;

    public Polygon3D() {
    }

    public Polygon3D(int vertex0, int vertex1, int vertex2, int normalX, int normalY, int normalZ) {
        this.vertex0 = vertex0;
        this.vertex1 = vertex1;
        this.vertex2 = vertex2;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
    }
}
