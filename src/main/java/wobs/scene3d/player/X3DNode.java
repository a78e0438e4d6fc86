/*
 * Serves as the base for scene-graph nodes that each own a fixed array of X3DField. The
 * constructor links the fields and their child nodes back to this node and gives transform-capable
 * types identity local and world matrices. A changed node field re-parents its new children and
 * bubbles notifyChanged up the parent chain, and updateTransform walks the children to rebuild
 * world matrices from each parent's. Lookups by name search the tree depth-first. getMemUsed
 * estimates size, counting fields shared through USE only once.
 */
package wobs.scene3d.player;

public abstract class X3DNode implements Cloneable
{
	public String name;
	/**
	 * A numeric type code: 54 is the scene itself, and getChildrenIndex maps the codes that have
	 * children to the field holding them.
	 */
	public byte type = -1;
	/**
	 * Stays null for types without their own transform, in which case updateTransform makes
	 * worldMatrix reference the parent's matrix.
	 */
	protected float[] localMatrix;
	public float[] worldMatrix;
	private X3DNode parentNode;
	/**
	 * Set by scale(), and stops the firstScaling flag from reaching this node's children.
	 */
	public boolean isUserScaled = false;
	
	private X3DField[] fields;
	
    protected static final X3DNode[] EMPTY_NODES = new X3DNode[0];

	
	/**
	 * Gibt den geschaetzten benoetigten Platz (in Byte) an.
	 * @param h bereits gezaehlte Felder, damit per USE
	 *          wiederkehrende Felder nur einmal zaehlen.
	 */
	public int getMemUsed(Hash h)
	{
		// Starts from a fixed base per node kind; only the plain-node base adds 64 per matrix.
		// Each field not yet in h then adds 32 plus 4 per value, plus the estimate of each child
		// node, and is recorded in h. For example, a plain node with both matrices and one 3-value
		// int field gives 72 + 64 + 64 + 32 + 12 = 244.
		int memUsed;
		if (this instanceof X3DShapeNode) memUsed
		    = 720 + ((X3DShapeNode)this).getMemorySize();
		else
		if (this instanceof X3DLightNode) memUsed
			= 352;
		else
		if (this instanceof X3DScene) memUsed
		  = 1648;
		else {memUsed = 72;
		if (localMatrix != null) memUsed+=16*4;
		if (worldMatrix != null) memUsed+=16*4;}
		for (int i = 0; i < getFieldsCount(); i++)
		{
			X3DField f = getField(i);
			if (h.get(f) == null)
			{
				memUsed += 32;
				memUsed += f.getValuesCount()* 4;
				// node-valued field types
				if (f.getType() == 3 || f.getType() == 14)
				for (int n = 0; n < f.getValuesCount(); n++)
					if (f.getNodeArray()[n] != null)
						memUsed += f.getNodeArray()[n].getMemUsed(h);
				h.put(f,f);
			}
		}
		return memUsed;
	}
	
	/**
	 * The fields array is stored without copying. Each field gets this node as its parent, and
	 * non-null nodes in node-valued fields get this node as their parentNode.
	 */
	protected X3DNode(String name, int type, X3DField[] fields)
	{
		this.name = name;
		this.type = (byte)type;
		this.fields = fields;
		for (int i = 0; i < fields.length; i++)
		{
			fields[i].parent = this;
			if (fields[i].getType() == 3 || fields[i].getType() == 14)
			{
				X3DNode[] fArr = fields[i].getNodeArray();
				for (int j = 0; j < fArr.length; j++)
				{
					if (fArr[j] != null)
					   fArr[j].parentNode = this;
				}
			}
		}
		// node types that carry their own transformation matrices
		if (type == 50 || type == 51
		   || type == 39 || type == 14
		      || type == 33
		      || type == 43 || type == 54)
		{
			Math3D.setIdentity(localMatrix = new float[16]);
			Math3D.setIdentity(worldMatrix = new float[16]);
		}
	}
	
	public abstract Object clone();
	

	public abstract X3DNode createUSEInstance();
	
	
	public String getName() { return name; }
	
	public int getType() { return type; }
	
	protected void notifyChanged(Object field)
	{
		// Only node-valued fields owned by this node re-parent their elements, which is needed
		// because set(Object) stores node arrays by reference. Ancestors receive the same field,
		// fail the ownership test and only pass it further up.
		if (field instanceof X3DField && equals(((X3DField)field).getParent())
		   && (((X3DField)field).getType() == 3
				|| ((X3DField)field).getType() == 14))
		{
			X3DNode[] fArr = ((X3DField)field).getNodeArray();
			for (int i = 0; i < fArr.length; i++)
			{
				if (fArr[i] != null)
				   fArr[i].parentNode = this;
			}
		}
		// Upstairs!
		if (parentNode != null) parentNode.notifyChanged(field);
	}
	
	protected void updateTransform(X3DScene scene, float[] parentMatrix,
		float scalingFactor, boolean firstScaling)
	{
		// Nodes without a local matrix share the parent's matrix object, so their children see
		// that same array.
		if (localMatrix == null)
			worldMatrix = parentMatrix;
		else 
		if (getType() == 50)
		{
			// Type 50 copies only the first 12 local entries and then applies, in order: minus the
			// field 0 offset, scale from field 3, rotation from field 2, plus the field 0 offset,
			// plus the field 5 offset, and finally the parent matrix. Int values are in 1/32768
			// units.
			ArrayWrapper.copyArray(localMatrix, 0, worldMatrix, 0, 12);
			int[] center = getIntArray(0);
			int[] scaling = getIntArray(3);
			int[] backCenter = getIntArray(5);
			float[] rotation = getFloatArray(2);
			float[] scaleOrientation = getFloatArray(4);
			// handles center point
			Math3D.translate(worldMatrix, -center[0] * 3.0517578e-05F,
			  -center[1] * 3.0517578e-05F, -center[2] * 3.0517578e-05F);
			if (scaling[0] == scaling[1] && scaling[0] == scaling[2])
			{
				// uniform scaling
				Math3D.scaleMatrix(worldMatrix, scaling[0] * 3.0517578e-05F,
					scaling[0] * 3.0517578e-05F, scaling[0] * 3.0517578e-05F);
				// Only uniform scaling updates the factor: 65536 scales it by 2.0. A non-uniform
				// scale instead clears firstScaling for the whole subtree.
				scalingFactor *= scaling[0] * 3.0517578e-05F;
			}
			else
			{
				// ununiform scaling
				firstScaling = false;
				Math3D.rotate(worldMatrix, 0, 0, 0, 
					scaleOrientation[0], scaleOrientation[1],
					 scaleOrientation[2], -scaleOrientation[3]);
				Math3D.scaleMatrix(worldMatrix, scaling[0] * 3.0517578e-05F,
					scaling[1] * 3.0517578e-05F, scaling[2] * 3.0517578e-05F);
				Math3D.rotate(worldMatrix, 0, 0, 0, 
					scaleOrientation[0], scaleOrientation[1],
					 scaleOrientation[2], scaleOrientation[3]);				
			}
			Math3D.rotate(worldMatrix, 0, 0, 0, 
					rotation[0], rotation[1],
					 rotation[2], rotation[3]);
			Math3D.translate(worldMatrix, center[0] * 3.0517578e-05F,
					  center[1] * 3.0517578e-05F,
					   center[2] * 3.0517578e-05F);
			Math3D.translate(worldMatrix, backCenter[0] * 3.0517578e-05F,
			   backCenter[1] * 3.0517578e-05F,
			    backCenter[2] * 3.0517578e-05F);
			Math3D.multiply(parentMatrix, worldMatrix, worldMatrix);
		}
		else
			Math3D.multiply(parentMatrix, localMatrix, worldMatrix);
		X3DNode[] children = getChildren();
		// Recursion passes this node's world matrix down to each child; user scaling also stops
		// firstScaling from reaching them.
		for (int i = 0; i < children.length; i++)
			children[i].updateTransform(scene, worldMatrix, scalingFactor,
					firstScaling & !isUserScaled);
	}

	
	public X3DNode[] getChildren()
	{
		// Types without a children field get the shared empty array.
		return getChildrenIndex() < 0 ? EMPTY_NODES : getNodeArray(getChildrenIndex());
	}
	
	public X3DNode getParent() { return parentNode; }
	
	public float[] getParentMatrix()
	{
		return parentNode == null ? null : parentNode.worldMatrix;
	}
	
	public X3DScene getScene()
	{
		// Walks up the parents until a type-54 node is found, and returns null when the node is
		// detached.
		if (getType() == 54) return (X3DScene)this;
		return parentNode == null ? null : parentNode.getScene();
	}
	
	public void addChild(X3DNode node)
	{
		// Builds a new array and routes it through set(Object), so notifyChanged gives the new
		// child its parentNode. Null nodes and childless types are ignored.
		if (node == null || getChildrenIndex() < 0) return;
		getField(getChildrenIndex()).set(ArrayWrapper.append(
				getChildren(), node));
	}
	
	public void removeChild(X3DNode node)
	{
		if (getChildrenIndex() < 0) return;
		getField(getChildrenIndex()).set(ArrayWrapper.removeElement(
				getChildren(), node));
	}
	
    public int getChildrenIndex()
    {
    	if (getType() == 0) return 0;
    	else if (getType() == 6) return 0;
    	else if (getType() == 19) return 0;
    	else if (getType() == 24) return 0;
    	else if (getType() == 44) return 0;
    	else if (getType() == 50) return 1;
    	else if (getType() == 54) return 15;
    	else
    		return -1;
    }
	
	public boolean getBoolean(int fieldIndex)
	{
		return getField(fieldIndex).getBoolean();
	}
	
	public int getInt(int fieldIndex)
	{
		return getField(fieldIndex).getInt();
	}
	
	public float getFloat(int fieldIndex)
	{
		return getField(fieldIndex).getFloat();
	}
	
	public double getDouble(int fieldIndex)
	{
		return getField(fieldIndex).getDouble();
	}
	
	public String getString(int fieldIndex)
	{
		return getField(fieldIndex).getString();
	}
	
	public X3DNode getNode(int fieldIndex)
	{
		return getField(fieldIndex).getNode();
	}
	
	public boolean[] getBooleanArray(int fieldIndex)
	{
		return getField(fieldIndex).getBooleanArray();
	}
	
	public int[] getIntArray(int fieldIndex)
	{
		return getField(fieldIndex).getIntArray();
	}
	
	public float[] getFloatArray(int fieldIndex)
	{
		return getField(fieldIndex).getFloatArray();
	}
	
	public double[] getDoubleArray(int fieldIndex)
	{
		return getField(fieldIndex).getDoubleArray();
	}
	
	public String[] getStringArray(int fieldIndex)
	{
		return getField(fieldIndex).getStringArray();
	}
	
	public X3DNode[] getNodeArray(int fieldIndex)
	{
		return getField(fieldIndex).getNodeArray();
	}
	
	public Texture3D getImage(int fieldIndex)
	{
		return getField(fieldIndex).getImage();
	}
	
	public int getFieldsCount()
	{
		return fields.length;
	}
	
	public int getValuesCount(int fieldIndex)
	{
		return getField(fieldIndex).getValuesCount();
	}
	
	public X3DField getField(int fieldIndex)
	{
		return fields[fieldIndex];
	}
	
	/**
	 * Der Name ist zu suchen.
	 * @param name vollstaendiger Knotenname
	 * @return Knoten im Scene Graph
	 */
	public X3DNode getNode(String name)
	{
		// Null or empty names return null. Fields and elements are scanned from last to first, so
		// among nodes with the same name the deepest-indexed branch is found first.
		if (name == null || name.length() == 0) return null;
		if (getName().equals(name)) return this;
		
		for (int i = getFieldsCount() - 1; i >= 0; i--)
				if (getField(i).getType() == 3
						|| getField(i).getType() == 14)
				for (int j = getNodeArray(i).length - 1; j >= 0; j--)
				{
					X3DNode n;
					if (getNodeArray(i)[j] != null)
						if ( (n = getNodeArray(i)[j].getNode(name)) != null)
						   return n;
				}
		return null;
	}
	

	
	public void scale(float x, float y, float z)
	{
		// Changes localMatrix in place and passes the node itself to notifyChanged, so only the
		// parent chain is walked and no children are re-parented.
		isUserScaled = true;
		Math3D.scaleMatrix(localMatrix, x, y, z);
		notifyChanged(this);
	}
	
	public void move(float x, float y, float z)
	{
		// A zero move and, below, a zero angle return early without notifying.
		if (x != 0 || y != 0 || z != 0)
		{
			Math3D.translate(localMatrix, x, y, z);
			notifyChanged(this);
		}
	}
	public void rotN(float cx, float cy, float cz, float ax, float ay,
		float az, float angle)
	{
		if (angle == 0) return;
		Math3D.rotate(localMatrix, cx, cy, cz, ax, ay, az, angle);
		notifyChanged(this);
	}
	
	public final static boolean isInterpolator(int type)
	{
		// Returns true only for these six type codes.
		return type == 8
				|| type == 11
				|| type == 29
				|| type == 30
				|| type == 35
				|| type == 37;
	}
	
	public static X3DNode getTexture(String name, X3DNode appearance)
	{
		// Appearance field 3 holds texture names and field 5 holds the texture nodes at matching
		// indexes. When no name matches, a fixed name compared through decodeString selects the
		// texture at the index equal to the name count, if that texture exists.
		if (appearance == null) return null;
		X3DNode[] tex = appearance.getNodeArray(5);
		String[] texNames = appearance.getStringArray(3);
		int i;
		for (i = 0; i < texNames.length && !texNames[i].equals(name); i++);
		if (i < texNames.length || i < tex.length && name.equals(decodeString("")))
		   return tex[i];
		else
		   return null;
	}
	
	/**
	 * Uses the same five-key XOR scheme with its own keys.
	 */
	private static String decodeString(String s) {
    	char array[] = s.toCharArray();
    	for ( int i = 0, len = array.length; i < len; i++) {
    		char c = array[i];
    		switch (i % 5) {
    		case 0: 
    			c ^= 76;
				break;
    		case 1: 
    			c ^= 124;
				break;
    		case 2: 
    			c ^= 108;
				break;
    		case 3: 
    			c ^= 65;
    			break;
    		case 4: 
    			c ^= 75;
    			break;
    		}
    		array[i] = c;
    	}
    	return new String(array);
	}
}
