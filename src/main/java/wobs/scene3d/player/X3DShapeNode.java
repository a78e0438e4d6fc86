package wobs.scene3d.player;

/** A shape node: builds, caches, lights and culls the polygons of its geometry */
public class X3DShapeNode extends X3DNode {

    /** Original vertex index for each vertex slot; the sign bit marks a cached slot */
    protected int[] vertexSlots;
    
    /** Original texture index for each texture slot; the sign bit marks a cached slot */
    private int[] texSlots;
    
    /** Normal index for each lighting slot; the sign bit marks a cached slot */
    private int[] lightSlots;
    
    /** Cache of projected vertex values, nine per vertex slot */
    protected int[] vertexCache;
    
    /** Cache of last-rendered texture coordinates */
    private int[][] texCoordCache;

    /** Cache of transformed normals, three per lighting slot */
    private int[] lightCache;

    /** Texture transform matrices; a null entry stands for the identity */
    protected int[][] textureMatrices;
    
    /** The viewpoint matrix combined with the world matrix */
    protected float[] combinedMatrix = new float[16];

    /** Inverse of the combined matrix */
    protected float[] inverseMatrix = new float[16];

    /** Fixed-point copy of the combined matrix, used to project vertices */
    protected int[] fixedViewMatrix = new int[16];

    /** Fixed-point matrix used to transform normals */
    protected int[] fixedLocalMatrix = new int[16];
    
    /** A combined list of all of the shape's polygons */
    protected Polygon3D[] polygons;

    /** The polygons grouped by the vertices they contain */
    private Polygon3D[][] polygonsByVertex;
    
    /** Edge flags */
    protected ArrayWrapper.Bool flags = new ArrayWrapper.Bool(4);

    /** The values of individual appearance fields */
    protected int diffuseColor, specularColor, emissiveColor, ambientIntensity, shininess,
        specularIntensity, emissiveIntensity, diffuseIntensity, reflectivity, transparency,
        shadingMode, shininessExponent;

    /** Blend color and alpha (0..255) of the shape's textures, from the color and alpha fields of its MultiTexture node */
    protected int colorTextureLevel, alphaTextureLevel;

    /** The texture used to render the shape */
    protected Texture3D texture;

    /** The integer values of the geometry's first child node */
    protected int[] coordIndex;

    /** The coordinate values of the geometry's second child node */
    protected int[] fpCoordinates;
    
    /** Texture coordinate nodes; only the first one is used */
    protected X3DNode[] textures;

    /** A cache of per-vertex normals */
    protected int[] normalCache;
    
    /** Copy of the geometry's winding-order flag */
    protected boolean ccw;

    /** Copy of a boolean flag of the geometry */
    protected boolean solid;

    /** Enables lighting */
    public boolean lighting = true;

    /** Local coordinate scale */
    public float scale = 1;

    /** True if the image of the texture has a source */    
    protected boolean texturedAlpha;

    /** The current Appearance node */
    protected X3DNode appearance;
    
    /** A flag indicating to rebuild the polygons */
    private boolean needsRebuild = true;

    /** A flag indicating to re-calculate the cached colors/texture/coordinates */
    protected boolean changed = true;

    /** True if the model contains texture coordinates */
    protected boolean hasTextureCoords;
    
    /** True if the shading mode uses lighting */
    private boolean lit;
    
    /** Gets the estimated memory size of the node's transitory data. */
    public int getMemorySize() {
        return 
            40*18
            + 4 * ArrayWrapper.lengthOf(vertexSlots)
            + 4 * ArrayWrapper.lengthOf(texSlots)
            + 4 * ArrayWrapper.lengthOf(lightSlots)
            + 4 * ArrayWrapper.lengthOf(vertexCache)
            + 4 * ArrayWrapper.lengthOf(texCoordCache)
            + 4 * ArrayWrapper.lengthOf(lightCache)
            + 20 * 4 * ArrayWrapper.lengthOf(polygons)
            + (polygonsByVertex != null ? 24 * polygonsByVertex.length : 0)
            + flags.getMemorySize();
    }

    /** Gets an unpacked vertex slot */
    protected int getVertexSlot(int i) { return vertexSlots[i] & 0x7fffffff; }

    /** Gets an unpacked lighting slot */
    protected int getLightSlot(int i) { return lightSlots[i] & 0x7fffffff; }

    /** Gets a texture slot, including its cache bit */
    protected int getTexSlot(int i) { return texSlots[i]; }
    
    /** Gets the rendered normal vectors */
    public int[] getNormals() {
        return normalCache;
    }

    /** Finds a texture in the field of the specified node */
    public X3DNode findTexture(String name) {
        return X3DNode.getTexture(name, getNode(0).getNode(1));
    }

    /** Tests whether this shape has neither values in its first geometry child nor a texture image */
    protected boolean isUntextured() {
        X3DNode texNode = findTexture(decryptString(""));
        return coordIndex.length == 0 && (texNode == null ||
            !texNode.getImage(0).hasColorImage() && !texNode.getImage(0).hasAlphaImage());
    }

    public X3DShapeNode(String name, X3DField[] fields) {
        super(name, 39, fields);
    }

    /** Gets the number of polygons in the node */
    public int getPolygonCount() {
        return polygons != null ? polygons.length : 0;
    }

    /** Creates an instance of the node for a USE statement */
    public X3DNode createUSEInstance() {
        X3DField[] fields = new X3DField[getFieldsCount()];
        for (int j=0; j<getFieldsCount(); j++)
            fields[j] = getField(j).createUSEInstance();
        return new X3DShapeNode(getName(), fields);
    }

    /** Creates a copy of the node */
    public Object clone() {
        X3DField[] fields = new X3DField[getFieldsCount()];
        for (int j=0; j<getFieldsCount(); j++)
            fields[j] = (X3DField) getField(j).clone();
        return new X3DShapeNode(getName(), fields);
    }

    /** Called to calculate the item's attributes */
    public void updateTransform(X3DScene scene, float[] motherMatrix, float scale, boolean enableLighting) {
        super.updateTransform(scene, motherMatrix, scale, enableLighting);
        lighting = enableLighting & !isUserScaled;
        this.scale = scale;

        appearance = getNode(0).getNode(0);
        
        diffuseColor = appearance.getInt(1);

        specularColor = appearance.getInt(3);
        emissiveColor = appearance.getInt(2);
        ambientIntensity = (int)(0xff * appearance.getFloat(0));
        shininess = (int)(0xff * appearance.getFloat(4));
        emissiveIntensity = (int)(0xff * appearance.getFloat(7));
        transparency = (int)(0xff * (1 - appearance.getFloat(5)));
        diffuseIntensity = (int)(0xff * appearance.getFloat(10));
        specularIntensity = (int)(0xff * appearance.getFloat(11));
        reflectivity = (int)(0xff * appearance.getFloat(9));
        shininessExponent = (int)(0x8000 * Math.pow(0.01, 1.0 / (shininess >> 1)));
        texture = appearance.getNode(6).getImage(0);
        if (!texture.hasColorImage())
            texture = scene.getNode(5).getImage(0);

        X3DNode geometry = getNode(1);
        coordIndex = geometry.getNode(0).getIntArray(0);
        fpCoordinates = geometry.getNode(1).getIntArray(0);
        changed |= getField(1).dirty | geometry.getNode(0).getField(0).dirty | geometry.getNode(1).getField(0).dirty;

        if (geometry.getType() == 34) {
            shadingMode = 8;
        } else {
            changed |= geometry.getField(3).dirty | geometry.getField(4).dirty;
            if (geometry.getType() == 22) {
                shadingMode = 6;
            } else if (geometry.getType() == 21) {
                changed |= geometry.getNode(5).getField(0).dirty | geometry.getNode(6).getField(0).dirty |
                    geometry.getField(11).dirty | geometry.getField(13).dirty;

                ccw = geometry.getBoolean(7);
                solid = geometry.getBoolean(12);

                boolean geometryChanged = false, texCoordsChanged = false;

                // get the selected shading mode
                int oldShadingMode = shadingMode;
                shadingMode = appearance.getInt(8);
                if (shadingMode == 0) shadingMode = scene.getNode(5).getInt(10);
                lit = shadingMode == 2 || shadingMode == 3 || shadingMode == 4;
                // the scene may override the shading mode while navigating or after changes
                if ((scene.navigating || scene.childrenChanged && scene.getNode(5).getBoolean(12)) &&
                    scene.getNode(5).getInt(11) != 0 && !equals(scene.getNode(5).getNode(27)))
                    shadingMode = scene.getNode(5).getInt(11);
                if (shadingMode == 4 && !texture.hasColorImage())
                    shadingMode = 3;
                changed |= oldShadingMode != shadingMode;
                lit |= shadingMode == 2 || shadingMode == 3 || shadingMode == 4;

                if (geometry.getField(4).dirty | geometry.getField(13).dirty |
                    geometry.getField(11).dirty | geometry.getField(3).dirty)
                    needsRebuild = true;
                if (needsRebuild) {
                    needsRebuild = false;
                    updateBounds();
                    buildPolygons();
                    texCoordsChanged = true;
                    geometryChanged = true;
                } else {
                    // recalculate normals if geometry is deformed
                    if (geometry.getNode(1).getField(0).dirty) {
                        updateBounds();
                        geometryChanged = true;
                        if (scene.getBoolean(11))
                            texCoordsChanged = true;
                    }
                }

                // check for changes that affect the normals or the shading
                if (geometry.getField(9).dirty || geometry.getNode(5).getField(0).dirty || 
                    appearance.getField(8).dirty || scene.getNode(5).getField(10).dirty) {
                    texCoordsChanged = true;
                    changed = true;
                }

                // unmask cached vertices
                for (int i=0; i<vertexSlots.length; i++)
                    vertexSlots[i] &= 0x7fffffff;

                // calculate face normals
                if (geometryChanged) computeFaceNormals();

                // use the given vertex normals, or calculate them if none are given
                if (lit && (normalCache == null || normalCache.length == 0 || texCoordsChanged)) {
                    int[] normals = geometry.getNode(5).getIntArray(0);
                    if (normals.length > 0) {
                        normalCache = geometry.getNode(5).getIntArray(0);
                    } else {
                        if (geometry.getValuesCount(11) == 0)
                            computeNormals(scene.getFloat(8));
                        else
                            lit = false;
                    }
                }

                // unmask cached lighting values
                for (int i=0; i<lightSlots.length; i++)
                    lightSlots[i] &= 0x7fffffff;

                // prepare the texture coordinate caches and texture matrices
                hasTextureCoords = getNode(0).getNode(1).getValuesCount(5) > 0;
                colorTextureLevel = getNode(0).getNode(1).getInt(1);
                alphaTextureLevel = (int)(0xff * getNode(0).getNode(1).getFloat(0));
                textures = geometry.getNode(6).getNodeArray(0);
                if (hasTextureCoords) {
                    if (textures.length > 0 && textures[0].getIntArray(0).length > 0) {
                        textureMatrices = buildTextureMatrices(textureMatrices, getNode(0).getNode(2).getNodeArray(0));
                        if (texCoordCache == null || texCoordCache.length < textures.length) {
                            texCoordCache = new int[textures.length][];
                        }
                        for (int k=0; k<textures.length; k++) {
                            texCoordCache[k] = ArrayWrapper.growArray(texCoordCache[k], 2 * texSlots.length);
                        }
                        for (int i=0; i<texSlots.length; i++)
                            texSlots[i] &= 0x7fffffff;
                        texturedAlpha = findTexture(decryptString("")) == null ? 
                            false : findTexture(decryptString("")).getImage(0).hasSource();
                    } else
                        hasTextureCoords = false;
                }

                // reset the edge flags
                flags.setAll(false);
            }
        }
        if (shadingMode == 6 || shadingMode == 7 || shadingMode == 8)
            hasTextureCoords = false;
    }

    /** Passes change notifications on to the superclass */
    protected void notifyChanged(Object source) {
        super.notifyChanged(source);
    }

    /** Updates the center and size of the node's bounding box */
    public void updateBounds() {
        int[] lo = new int[] {0x7fffffff, 0x7fffffff, 0x7fffffff};
        int[] hi = new int[] {0x80000000, 0x80000000, 0x80000000};
        int[] coord = getNode(1).getNode(1).getIntArray(0);
        if (getNode(1).getType() == 21) {
            int[] coordIndex = getNode(1).getIntArray(4);
            for (int i=0; i<coordIndex.length; i++) {
                int j = 3 * coordIndex[i];
                if (j >= 0)
                    Math3D.expandBounds(lo, hi, coord[j], coord[j+1], coord[j+2]);
            }
        } else {
            for (int i=0; i<coord.length; i+=3)
                Math3D.expandBounds(lo, hi, coord[i], coord[i+1], coord[i+2]);
        }

        for (int i=0; i<3; i++) {
            getIntArray(2)[i] = (lo[i] + hi[i]) / 2; // center
            getIntArray(3)[i] = lo[i] < hi[i] ? hi[i] - lo[i] : 0; // size
        }
        getField(2).set();
        getField(3).set();
    }
    
    /** Constructs arrays of texture matrices */
    public static final int[][] buildTextureMatrices(int[][] textureMatrices, X3DNode[] textureTransform) {
        if (textureMatrices == null || textureMatrices.length < textureTransform.length) {
            textureMatrices = new int[textureTransform.length][];
        }
        for (int i=0; i<textureTransform.length; i++) {
            textureMatrices[i] = ArrayWrapper.growArray(textureMatrices[i], 6);
            int[] translation = textureTransform[i].getIntArray(3);
            int tx = translation[0];
            int ty = translation[1];
            int[] center = textureTransform[i].getIntArray(0);
            int cx = center[0];
            int cy = center[1];
            int[] scale = textureTransform[i].getIntArray(2);
            int sx = scale[0];
            int sy = scale[1];
            double a = textureTransform[i].getFloat(1);
            if (tx == 0 && ty == 0 && a == 0 && sx == 0x8000 && sy == 0x8000)
                textureMatrices[i] = null;
            else {
                int ca = (int)(0x8000 * Math.cos(a));
                int sa = (int)(0x8000 * Math.sin(a));
                textureMatrices[i][0] = Point3D_fp.multiplyLow(sx, ca);
                textureMatrices[i][1] = -Point3D_fp.multiplyLow(sx, sa);
                textureMatrices[i][2] = Point3D_fp.multiplyFixed(sx, Point3D_fp.multiplyLow(tx + cx, ca) - Point3D_fp.multiplyLow(ty + cy, sa)) - cx;
                textureMatrices[i][3] = Point3D_fp.multiplyLow(sy, sa);
                textureMatrices[i][4] = Point3D_fp.multiplyLow(sy, ca);
                textureMatrices[i][5] = Point3D_fp.multiplyFixed(sy, Point3D_fp.multiplyLow(tx + cx, sa) + Point3D_fp.multiplyLow(ty + cy, ca)) - cy;
            }
        }
        return textureMatrices;
    }

    /**
     * Polygon array generator
     *
     * Builds an array of triangles from vertex, normal and texture
     * indices, skipping faces with fewer than three points, and
     * renumbers the indices into consecutive slots.
     */
    private void buildPolygons() {
        X3DNode geometry = getNode(1);

        // indices
        int[] vertexIndex = geometry.getIntArray(4);
        int[] colorIndex = geometry.getValuesCount(13) > 0
            ? geometry.getIntArray(13) : vertexIndex;
        int[] texCoordIndex = geometry.getValuesCount(3) > 0
            ? geometry.getIntArray(3) : vertexIndex;
        int[] normalIndex = geometry.getIntArray(11);
        boolean perVertex = geometry.getBoolean(10);

        // texCoords
        int[] texCoord = geometry.getNode(0).getIntArray(0);
        boolean perVertexTex = geometry.getBoolean(2);

        IntHash vertexMap = new IntHash();

        ArrayWrapper.Obj polygonBuffer = new ArrayWrapper.Obj(1);
        int polys = 0, start = 0; // polygon index, start of polygon pointer
        for (int i=0; i<vertexIndex.length; i++) {
            // parse index into polygon
            if (vertexIndex[i] == -1 || i == vertexIndex.length - 1) {

                // ensure final vertex is included
                if (vertexIndex[i] != -1 && i == vertexIndex.length - 1)
                    i++;

                // ensure the polygon has 3 or more points
                if (i - start >= 3) {

                    // triangulate the polygon as a fan around its first vertex
                    for (int s = start, p = start; p + 3 <= i; p++) {
                        Polygon3D polygon = new Polygon3D();
                        polygonBuffer.add(polygon);

                        // add the polygon's vertex indices
                        polygon.vertex0 = vertexIndex[s];
                        polygon.vertex1 = vertexIndex[p + 1];
                        polygon.vertex2 = vertexIndex[p + 2];

                        // add the polygon's normal indices
                        if (perVertex) {

                            // add the polygon's vertex normal indices
                            if (normalIndex.length == 0)
                                normalIndex = vertexIndex;
                            polygon.normal0 = normalIndex[s];
                            polygon.normal1 = normalIndex[p + 1];
                            polygon.normal2 = normalIndex[p + 2];
                        } else {

                            // add the polygon's normal index
                            int j = normalIndex.length > 0 ? normalIndex[polys] : polys;
                            polygon.normal2 = j;
                            polygon.normal1 = j;
                            polygon.normal0 = j;
                        }

                        // add the polygon's texture indices
                        polygon.tex0 = colorIndex[s];
                        polygon.tex1 = colorIndex[p + 1];
                        polygon.tex2 = colorIndex[p + 2];

                        // add the polygon's texture coord values
                        if (texCoord.length > 0) {
                            if (perVertexTex) {
                                polygon.texCoord0 = texCoord[texCoordIndex[s]];
                                polygon.texCoord1 = texCoord[texCoordIndex[p + 1]];
                                polygon.texCoord2 = texCoord[texCoordIndex[p + 2]];
                            } else {
                                int j = texCoord[texCoordIndex[polys]];
                                polygon.texCoord2 = j;
                                polygon.texCoord1 = j;
                                polygon.texCoord0 = j;
                            }
                        }
                    }
                }

                start = i + 1;
                polys++;
            }
        }

        // convert the buffer into an array
        polygons = (Polygon3D[])polygonBuffer.toArray(polygonClass == null ? (polygonClass = classForName(decryptString(""))) : polygonClass);

        // rehash vertex indices into consecutive numbers (from 0 .. count - 1)
        IntHash vertexIndexMap = vertexMap.copy();
        int[] slot = new int[1];
        for (int i=0; i<polygons.length; i++) {
            Polygon3D polygon = polygons[i];
            polygon.vertex0 = mapIndex(polygon.vertex0, slot, vertexIndexMap);
            polygon.vertex1 = mapIndex(polygon.vertex1, slot, vertexIndexMap);
            polygon.vertex2 = mapIndex(polygon.vertex2, slot, vertexIndexMap);
        }
        int vertexCount = vertexIndexMap.size();
        vertexCache = new int[9 * vertexCount]; // nine cached values per vertex
        vertexSlots = new int[vertexCount];

        // reverse-map index->original vertices
        IntHash.Enum E = vertexIndexMap.keys();
        while (E.hasNext()) {
            int vertex = E.next();
            int index = vertexIndexMap.get(vertex);
            vertexSlots[index] = vertex;
        }

        // cross-reference polygons -> vertices (needed to recalculate vertex normals quickly)
        polygonsByVertex = new Polygon3D[vertexCount][0];
        for (int i=0; i<polygons.length; i++) {
            Polygon3D polygon = polygons[i];
            polygonsByVertex[polygon.vertex0] = (Polygon3D[])ArrayWrapper.append(polygonsByVertex[polygon.vertex0], polygon);
            polygonsByVertex[polygon.vertex1] = (Polygon3D[])ArrayWrapper.append(polygonsByVertex[polygon.vertex1], polygon);
            polygonsByVertex[polygon.vertex2] = (Polygon3D[])ArrayWrapper.append(polygonsByVertex[polygon.vertex2], polygon);
        }

        // calculate vertex normal/lighting slots and rehash
        IntHash normalIndexMap = vertexMap.copy();
        slot = new int[1];
        for (int i=0; i<polygons.length; i++) {
            Polygon3D polygon = polygons[i];

            if (perVertex) {
                if (normalIndex.length == 0)
                    normalIndex = vertexIndex;

                // map the polygon's vertex normal indices
                polygon.normal0 = mapIndex(polygon.normal0, slot, normalIndexMap);
                polygon.normal1 = mapIndex(polygon.normal1, slot, normalIndexMap);
                polygon.normal2 = mapIndex(polygon.normal2, slot, normalIndexMap);
            } else {
                int j = mapIndex(polygon.normal0, slot, normalIndexMap);
                polygon.normal2 = j;
                polygon.normal1 = j;
                polygon.normal0 = j;
            }
        }

        // reverse-map index->original normals
        lightCache = new int[3 * normalIndexMap.size()];
        lightSlots = new int[normalIndexMap.size()];
        for (IntHash.Enum x = normalIndexMap.keys(); x.hasNext(); ) {
            int index = x.next();
            lightSlots[normalIndexMap.get(index)] = index;
        }

        // rehash the texture indices
        IntHash colorMap = vertexMap.copy();
        slot = new int[1];
        for (int i=0; i<polygons.length; i++) {
            Polygon3D polygon = polygons[i];
            
            // map the polygon's texture indices
            polygon.tex0 = mapIndex(polygon.tex0, slot, colorMap);
            polygon.tex1 = mapIndex(polygon.tex1, slot, colorMap);
            polygon.tex2 = mapIndex(polygon.tex2, slot, colorMap);
        }

        // reverse-map index->original texture indices
        this.texSlots = new int[colorMap.size()];
        for (IntHash.Enum x = colorMap.keys(); x.hasNext(); ) {
            int index = x.next();
            this.texSlots[colorMap.get(index)] = index;
        }
        
        // calculate edge flags
        assignEdgeIds(vertexMap);
    }
    
    /** Rehashes the specified index, adding it to the index if it is not there */
    private static final int mapIndex(int n, int[] slot, IntHash map) {
        if (!map.containsKey(n)) {
            map.put(n, slot[0]);
            return slot[0]++;
        } else {
            return map.get(n);
        }
    }

    /** Assigns shared ids to the polygons' edges */
    private void assignEdgeIds(IntHash vertexMap) {
        int edges = 0;
        IntHash edgeIdMap = vertexMap.copy();
        for (int i=0; i<polygons.length; i++) {
            Polygon3D polygon = polygons[i];
            int edgeAB = (Math3D.min(polygon.vertex0, polygon.vertex1) << 16) | Math3D.max(polygon.vertex0, polygon.vertex1);
            if (!edgeIdMap.containsKey(edgeAB)) {
                polygon.edge0 = edges;
                edgeIdMap.put(edgeAB, edges++);
            } else {
                polygon.edge0 = edgeIdMap.get(edgeAB);
            }
            int edgeBC = (Math3D.min(polygon.vertex1, polygon.vertex2) << 16) | Math3D.max(polygon.vertex1, polygon.vertex2);
            if (!edgeIdMap.containsKey(edgeBC)) {
                polygon.edge1 = edges;
                edgeIdMap.put(edgeBC, edges++);
            } else {
                polygon.edge1 = edgeIdMap.get(edgeBC);
            }
            int edgeCA = (Math3D.min(polygon.vertex2, polygon.vertex0) << 16) | Math3D.max(polygon.vertex2, polygon.vertex0);
            if (!edgeIdMap.containsKey(edgeCA)) {
                polygon.edge2 = edges;
                edgeIdMap.put(edgeCA, edges++);
            } else {
                polygon.edge2 = edgeIdMap.get(edgeCA);
            }
        }
        flags.setSize(edges);
    }

    /** Finds normals of each polygon */
    private void computeFaceNormals() {
        X3DNode geometry = getNode(1);
        int a, b, b2, apx, apy, apz, abx, aby, abz, acx, acy, acz,
                vx, vy, vz, wx, wy, wz, nx, ny, nz, n;
        int[] coord = geometry.getNode(1).getIntArray(0);
        boolean ccw = geometry.getBoolean(7);
        for (int i=0; i<polygons.length; i++) {
            Polygon3D polygon = polygons[i];

            // cache coords for each point on the polygon
            a = 3 * vertexSlots[polygon.vertex0];
            b = 3 * vertexSlots[polygon.vertex1];
            b2 = 3 * vertexSlots[polygon.vertex2];

            // calculate normals
            apx = coord[a];
            apy = coord[a + 1];
            apz = coord[a + 2];
            abx = coord[b2] - apx;
            aby = coord[b2 + 1] - apy;
            abz = coord[b2 + 2] - apz;
            acx = coord[b] - apx;
            acy = coord[b + 1] - apy;
            acz = coord[b + 2] - apz;
            n = Vector3D_fp.magnitudeBits(abx, aby, abz);
            vx = (abx << n) >> 16;
            vy = (aby << n) >> 16;
            vz = (abz << n) >> 16;
            n = Vector3D_fp.magnitudeBits(acx, acy, acz);
            wx = (acx << n) >> 16;
            wy = (acy << n) >> 16;
            wz = (acz << n) >> 16;
            nx = vz * wy - vy * wz;
            ny = vx * wz - vz * wx;
            nz = vy * wx - vx * wy;
            n = Vector3D_fp.magnitudeBits(nx, ny, nz);
            nx = (nx << n) >> 16;
            ny = (ny << n) >> 16;
            nz = (nz << n) >> 16;
            n = Vector3D_fp.length(nx, ny, nz);
            if (!ccw) n = -n;
            polygon.normalX = (short)((nx * n) >> 15);
            polygon.normalY = (short)((ny * n) >> 15);
            polygon.normalZ = (short)((nz * n) >> 15);
            polygon.planeDistance = 
                Point3D_fp.multiplyLow(coord[a], polygon.normalX) + 
                Point3D_fp.multiplyLow(coord[a + 1], polygon.normalY) +
                Point3D_fp.multiplyLow(coord[a + 2], polygon.normalZ);
        }
    }
    
    /** Automatically generate normals per vertex */
    private void computeNormals(double fullCreaseAngle) {
        X3DNode geometry = getNode(1);
        if (geometry.getFloat(9) != 0)
            fullCreaseAngle = geometry.getFloat(9);
        int x = 0;
        boolean allSame = fullCreaseAngle == 0;
        int cutoff = fullCreaseAngle >= Math.PI / 2 ? -1073741823 : (int)(1073741823 * Math.cos(fullCreaseAngle));
        if (!allSame) {
            // face normals suffice unless two faces sharing a vertex should be smoothed
            allSame = true;
            search:
            for (int i=0; i<polygonsByVertex.length; i++) {
                Polygon3D[] vertex = polygonsByVertex[i];
                for (int j=0; j<vertex.length; j++) {
                    for (int k=j+1; k<vertex.length; k++) {
                        int dot = (vertex[j].normalX * vertex[k].normalX +
                            vertex[j].normalY * vertex[k].normalY + vertex[j].normalZ * vertex[k].normalZ);
                        if (dot < 1073692672 && dot > cutoff) {
                            allSame = false;
                            break search;
                        }
                    }
                }
            }
        }
        if (allSame) {
            normalCache = ArrayWrapper.growArray(normalCache, 3 * polygons.length);
            for (int i=0; i<polygons.length; i++) {
                Polygon3D polygon = polygons[i];
                polygon.flatNormal = true;
                polygon.normal2 = x;
                polygon.normal1 = x;
                polygon.normal0 = x;
                normalCache[3 * x] = polygon.normalX;
                normalCache[3 * x + 1] = polygon.normalY;
                normalCache[3 * x + 2] = polygon.normalZ;
                x++;
            }
        } else {
            normalCache = ArrayWrapper.growArray(normalCache, 3 * polygons.length); // worst case size
            for (int i=0, j; i<polygonsByVertex.length; i++) {
                Polygon3D[] vertex = polygonsByVertex[i];
                for (int p=0; p<vertex.length; p++) {
                    Polygon3D polygon = vertex[p];
                    int sx, sy, sz, n;
                    sx = polygon.normalX;
                    sy = polygon.normalY;
                    sz = polygon.normalZ;
                    n = 1;
                    for (j=0; j<vertex.length; j++) {
                        if (j != p) {
                            int dot = (polygon.normalX * vertex[j].normalX + polygon.normalY * vertex[j].normalY + polygon.normalZ * vertex[j].normalZ);
                            if (dot >= cutoff) {
                                // dot >= cutoff indicates the angle between the normals is within the crease angle
                                sx += vertex[j].normalX;
                                sy += vertex[j].normalY;
                                sz += vertex[j].normalZ;
                                n++;
                            }
                        }
                    }
                    if (normalCache.length < 3 * (x + 1))
                        normalCache = ArrayWrapper.growArray(normalCache, 3 * (x + 1));

                    polygon.flatNormal = false;
                    if (i == polygon.vertex0)
                        polygon.normal0 = x;
                    else if (i == polygon.vertex1)
                        polygon.normal1 = x;
                    else
                        polygon.normal2 = x;

                    // normalize the normal
                    int len = 32768; // use magnitude of 1 by default
                    if (n > 1) {
                        int bits = Vector3D_fp.magnitudeBits(sx, sy, sz);
                        sx = (sx << bits) >> 16;
                        sy = (sy << bits) >> 16;
                        sz = (sz << bits) >> 16;
                        len = Vector3D_fp.length(sx, sy, sz);
                    }

                    normalCache[3 * x] = (sx * len) >> 15;
                    normalCache[3 * x + 1] = (sy * len) >> 15;
                    normalCache[3 * x + 2] = (sz * len) >> 15;

                    x++;
                }
            }
        }
        if (normalCache.length > 3 * x) {
            // trim the cache to its used size
            ArrayWrapper.copyArray(normalCache, 0, normalCache = new int[3 * x], 0, 3 * x);
        }
        lightCache = new int[3 * x];
        lightSlots = new int[x];
        for (int i=0; i<x; i++)
            lightSlots[i] = i;
    }

    /** Recalculates one or more matrices */
    public void updateMatrices(X3DScene scene) {
        
        // combine with the viewpoint matrix
        Math3D.multiply(scene.getViewpointMatrix(), worldMatrix, combinedMatrix);

        // convert to fixed point
        Math3D.toFixedPoint(combinedMatrix, fixedViewMatrix);

        // invert a copy of the combined matrix
        ArrayWrapper.copyArray(combinedMatrix, 0, inverseMatrix, 0, 12);
        Math3D.invert(inverseMatrix);
        if (lighting) {
            // get the un-normalized matrix and convert to fixed point
            float kScale = 32767f/scale;
            for (int i=0; i<12; i+=((i&3)==2)?2:1) // skip elements 3, 7 and 11
                fixedLocalMatrix[i] = 
                    Math3D.clamp((int)(kScale * combinedMatrix[i]), -32767, 32767);
        } else {
            ArrayWrapper.copyArray(inverseMatrix, 0, scene.tempMatrix, 0, 12);
            Math3D.transpose(scene.tempMatrix);

            // scale the largest element to the fixed-point range
            double kScale = 0;
            for (int i=0; i<12; i+=((i&3)==2)?2:1) { // skip elements 3, 7 and 11
                kScale = Math.max(kScale, Math.abs(scene.tempMatrix[i]));
            }
            kScale = 32767/kScale;
            for (int i=0; i<12; i+=((i&3)==2)?2:1) // skip elements 3, 7 and 11
                fixedLocalMatrix[i] = 
                    Math3D.clamp((int)(kScale * scene.tempMatrix[i]), -32767, 32767);
        }
    }

    /**
     * Converts a vertex from 3D model space to fixed-point, projected coordinates
     */
    protected void computeVertex(Vertex3D_fp vertex, Polygon3D polygon, 
             int vi, int ti, int ni, int ui, int color, int focus, int centerX, int centerY, int dz) {
        int dirX = 0, dirY = 0, dirZ = 0;
        int i = 3 * vertexSlots[vi];
        int ix = (vi << 3) + vi;

        if (i < 0) { // the sign bit marks an already cached vertex
            vertex.x = vertexCache[ix];
            vertex.y = vertexCache[ix + 1];
            vertex.z = vertexCache[ix + 2];
            vertex.sx = vertexCache[ix + 3];
            vertex.sy = vertexCache[ix + 4];
            vertex.invWeight = vertexCache[ix + 5];
            if (shadingMode == 4) {
                dirX = vertexCache[ix + 6];
                dirY = vertexCache[ix + 7];
                dirZ = vertexCache[ix + 8];
            }
        } else {

            // project vertex from 3D model space
            Point3D_fp.transform(fpCoordinates[i], fpCoordinates[i + 1], fpCoordinates[i + 2], fixedViewMatrix, vertex);
            vertex.project(focus, centerX, centerY);
            
            vertexSlots[vi] |= 0x80000000; // mark cache slot cached
            vertexCache[ix] = vertex.x;
            vertexCache[ix + 1] = vertex.y;
            vertexCache[ix + 2] = vertex.z;
            vertexCache[ix + 3] = vertex.sx;
            vertexCache[ix + 4] = vertex.sy;
            vertexCache[ix + 5] = vertex.invWeight;
            if (shadingMode == 4) {
                // normalized direction to the vertex
                int ex = vertex.x;
                int ey = vertex.y;
                int ez = polygon.flatNormal ? Point3D_fp.multiplyLow(vertex.z, dz) : vertex.z;
                int bits = Vector3D_fp.magnitudeBits(ex, ey, ez);
                int sx = (ex << bits) >> 16;
                int sy = (ey << bits) >> 16;
                int sz = (ez << bits) >> 16;
                int len = Vector3D_fp.length(sx, sy, sz);
                vertexCache[ix + 6] = dirX = (sx * len) >> 15;
                vertexCache[ix + 7] = dirY = (sy * len) >> 15;
                vertexCache[ix + 8] = dirZ = (sz * len) >> 15;
            }
        }
        vertex.cr = (color & 0xff0000) >> 9; // red
        vertex.cg = (color & 0xff00) >> 1; // green
        vertex.cb = (color & 0xff) << 7; // blue
        
        vertex.edgeFlag = ui < 0 ? true : flags.data[ui];

        if (shadingMode == 8 || shadingMode == 6 || shadingMode == 7)
            return;

        // assign texture coords
        vertex.ty = vertex.tx = 0;
        if (hasTextureCoords) {
            int t = texSlots[ti];
            if (t < 0) {
                vertex.tx = texCoordCache[0][ti << 1];
                vertex.ty = texCoordCache[0][(ti << 1) + 1];
            } else {
                int tu = textures[0].getIntArray(0)[t << 1] << 9;
                int tv = textures[0].getIntArray(0)[(t << 1) + 1] << 9;
                if (textureMatrices.length > 0 && textureMatrices[0] != null) {
                    vertex.tx =
                        Point3D_fp.multiplyFixed(textureMatrices[0][0], tu) +
                        Point3D_fp.multiplyFixed(textureMatrices[0][1], tv) +
                        (textureMatrices[0][2] << 9);
                    vertex.ty = 1 * 0x1000000 -
                        Point3D_fp.multiplyFixed(textureMatrices[0][3], tu) -
                        Point3D_fp.multiplyFixed(textureMatrices[0][4], tv) -
                        (textureMatrices[0][5] << 9);
                } else {
                    vertex.tx = tu;
                    vertex.ty = 0x1000000 - tv;
                }
                texSlots[ti] |= 0x80000000; // mark cache slot cached
                this.texCoordCache[0][ti << 1] = vertex.tx;
                this.texCoordCache[0][(ti << 1) + 1] = vertex.ty;
            }
        }

        // assign vertex normal
        if (lit) {
            int l = lightSlots[ni];
            if (l < 0) {
                vertex.nx = lightCache[3 * ni];
                vertex.ny = lightCache[3 * ni + 1];
                vertex.nz = lightCache[3 * ni + 2];
            } else {
                int nx, ny, nz;
                if (polygon.flatNormal) { // use the face normal
                    nx = polygon.normalX;
                    ny = polygon.normalY;
                    nz = polygon.normalZ;
                } else { // use precalculated normal from normal cache
                    nx = normalCache[3 * l];
                    ny = normalCache[3 * l + 1];
                    nz = normalCache[3 * l + 2];
                }
                lightSlots[ni] |= 0x80000000; // mark cache slot cached
                Vector3D_fp.transformNormal(nx, ny, nz, fixedLocalMatrix, lighting, vertex);
                lightCache[3 * ni] = vertex.nx;
                lightCache[3 * ni + 1] = vertex.ny;
                lightCache[3 * ni + 2] = vertex.nz;
            }
            if (polygon.backFacing) { // invert it if facing away from the camera
                vertex.nx = -vertex.nx; 
                vertex.ny = -vertex.ny;
                vertex.nz = -vertex.nz;
            }
        }

        // reflection = E - 2 (N.E) N, mapped to texture coordinates
        if (shadingMode == 4) {
            int dot = (vertex.nx * dirX + vertex.ny * dirY + vertex.nz * dirZ) >> 14;
            int rx = dirX - ((dot * vertex.nx) >> 15);
            int ry = -dirY + ((dot * vertex.ny) >> 15);
            int rz = dirZ - ((dot * vertex.nz) >> 15) + 36045;
            int bits = Vector3D_fp.magnitudeBits(rx, ry, rz);
            int sx = (rx << bits) >> 16;
            int sy = (ry << bits) >> 16;
            int len = Vector3D_fp.length(sx, sy, (rz << bits) >> 16);
            vertex.reflectU = (((sx * len) >> 15) + 32768) >> 1;
            vertex.reflectV = (((sy * len) >> 15) + 32768) >> 1;
        }
    }
    
    /**
     * Marks faces that are facing away from the viewpoint and toggles
     * the edge flags of the faces that are not.
     */
    protected void cullFaces() {

        if (polygons != null) {

            // get the camera position in packed form
            int ex = Math3D.toPacked(inverseMatrix[3]);
            int ey = Math3D.toPacked(inverseMatrix[7]);
            int ez = Math3D.toPacked(inverseMatrix[11]);

            // bring the components to a common exponent
            int d = Math3D.min(Math3D.min(ex & 0x3f, ey & 0x3f), ez & 0x3f);
            int ex2 = ex >> Math3D.min(31, 16 + (ex & 0x3f) - d);
            int ey2 = ey >> Math3D.min(31, 16 + (ey & 0x3f) - d);
            int ez2 = ez >> Math3D.min(31, 16 + (ez & 0x3f) - d);
            d = Math3D.nonNegative(d - 16);

            Polygon3D[] polygons = this.polygons;
            boolean[] edgeFlags = flags.data;
            for (int i=0; i<polygons.length; i++) {
                Polygon3D polygon = polygons[i];

                // update the polygon's backface status
                polygon.backFacing = polygon.planeDistance >= ((ex2 * polygon.normalX + ey2 * polygon.normalY + ez2 * polygon.normalZ) >> d);

                // toggle the edge flags of front-facing polygons
                if (!polygon.backFacing) {
                    int j = polygon.edge0;
                    edgeFlags[j] = !edgeFlags[j];
                    j = polygon.edge1;
                    edgeFlags[j] = !edgeFlags[j];
                    j = polygon.edge2;
                    edgeFlags[j] = !edgeFlags[j];
                }
            }
        }
    }

    static Class polygonClass;
    
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decryptString(String s) {
        char c[] = s.toCharArray();
        for (int i = 0, j = c.length; i < j; i++)
            c[i] ^= "\u0064\u0054\u000e\u0007\u007b".charAt(i % 5);
        return new String(c);
    }
}
