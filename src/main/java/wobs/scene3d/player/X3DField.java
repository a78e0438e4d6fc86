/*
 * Holds one typed value slot of a scene-graph node, always backed by an array; single-value
 * accessors use element 0. Each setter writes or replaces the array and then calls set(), which
 * marks the field dirty, tells the owning node, and sends events carrying the scene's current time
 * to registered listeners. set(boolean, Object) can instead queue the change on the scene. Routes
 * keep a list of target fields, and clone and createUSEInstance copy node-valued arrays element by
 * element.
 */
package wobs.scene3d.player;

import java.lang.reflect.Array;

public class X3DField
{
	/**
	 * X3DNode treats type codes 3 and 14 as node-valued fields, and set(double) writes a float
	 * when the type is 7.
	 */
	public final byte type;
	public final byte direction;
	/**
	 * Set by set(). No code here clears it.
	 */
	protected boolean dirty = false;
	private Object value;
	/**
	 * Assigned by the X3DNode constructor for each field it receives.
	 */
	public X3DNode parent;
	private ArrayWrapper.Obj routes, listeners;
	
	/**
	 * Rejects null and non-array values with a RuntimeException. The array is stored as given, not
	 * copied. type and direction are truncated to byte.
	 */
	public X3DField(int type, int direction, Object value)
	{
		if (value == null)
			throw new RuntimeException(decodeString(""));
		if (value.getClass().isArray())
		{
			this.value = value;
		}
		else
			throw new RuntimeException(decodeString(""));
		this.type = (byte)type;
		this.direction = (byte)direction;
	}
	
	public X3DNode getParent()
	{
		return parent;
	}
	
	/**
	 * Scans the parent's fields with equals and returns -1 when there is no parent or no match.
	 */
	public int getIndexInNode()
	{
		if (getParent() != null)
		for (int i = 0; i < getParent().getFieldsCount(); i++)
		{
			if (getParent().getField(i).equals(this))
			   return i;
		}
		return -1;
	}
	
	
	public int getType() { return type; }
	
	/**
	 * Builds a new array of the same component type: node elements are cloned one by one, and
	 * other arrays are copied by ArrayWrapper.copyInto. The copy has no parent, routes or
	 * listeners, and its dirty flag is false.
	 */
	public Object clone()
	{
		Object newValue = Array.newInstance(value.getClass().getComponentType(),
				getValuesCount());
		if (value instanceof X3DNode[])
			for (int i = 0; i < getValuesCount(); i++)
				((X3DNode[])newValue)[i] = getNodeArray()[i] == null ? null : (X3DNode)getNodeArray()[i].clone();
		else
		{
				ArrayWrapper.copyInto(value, newValue);
		}
		return new X3DField(type, direction, newValue);
	}
	
	
	/**
	 * Non-node fields return this very object, so the USE instance shares the value. Node fields
	 * get a new array of the nodes' USE instances.
	 */
	public X3DField createUSEInstance()
	{
		if (value instanceof X3DNode[])
		{
			Object newValue = Array.newInstance(value.getClass().getComponentType(),
					getValuesCount());
			for (int i = 0; i < getValuesCount(); i++)
				((X3DNode[])newValue)[i] = getNodeArray()[i] == null ? null : getNodeArray()[i].createUSEInstance();
			return new X3DField(type, direction, newValue);
		}
		else return this;
	}
	

	
	protected final void addRoute(X3DField targetField)
	{
		// The list is created on first use, and a target that is already present is not added
		// again.
		if (routes == null) routes = new ArrayWrapper.Obj(2);
		if (!routes.contains(targetField))
		   routes.add(targetField);
	}
	
	protected final void removeRoute(X3DField targetField)
	{
		if (routes != null) routes.remove(targetField);
	}
	
	public int getRoutesCount()
	{
		return routes == null ? 0 : routes.getSize();
	}
	
	public X3DField getRouteAt(int n)
	{
		// An index at or past the count returns null instead of failing.
		if (n >= getRoutesCount()) return null;
		return (X3DField)routes.get(n);
	}
	
	public void addFieldEventListener(X3DFieldEventListener lst)
	{
		// Duplicates are not checked, so a listener added twice is called twice per change.
		if (listeners == null) listeners = new ArrayWrapper.Obj(4);
		listeners.add(lst);
	}
	
	public void removeFieldEventListener(X3DFieldEventListener lst)
	{
		if (listeners != null) listeners.remove(lst);
	}
	
	public int getValuesCount()
	{
		try
		{
			// Array.getLength throws IllegalArgumentException for a non-array, and that case is
			// reported as 0 values.
			return Array.getLength(value);
		}
		catch (IllegalArgumentException exc)
		{
			return 0;
		}
	}
	
	public boolean isModified()
	{
		return dirty;
	}
	
	public void set()
	{
		// The order is: dirty flag first, then the parent chain through notifyChanged, then
		// listeners. Listeners fire only when the field has a parent that is attached to a scene.
		dirty = true;
		if (getParent() != null)
		{
			getParent().notifyChanged(this);
			if (listeners != null && getParent().getScene() != null)
			{
				X3DFieldEvent evt = new X3DFieldEvent(this, 
						getParent().getScene().currentTime, value);
				for (int i = 0; i < listeners.getSize(); i++)
					((X3DFieldEventListener)listeners.get(i))
						.readableFieldChanged(evt);
			}
		}
	}
	
	public void set(boolean delayedOutput, Object v)
	{
		// Applies the change at once unless output is delayed and a scene is reachable; otherwise
		// the scene queues the field and value.
		if (!delayedOutput || getParent() == null
				|| getParent().getScene() == null)
			set(v);
		else
			getParent().getScene().addToFieldEventQueue(this, v);
	}
	
	/** Used to set the whole array of values, in a slow
	 * generic way. Better use set(int), set(float) etc. 
	 * for single changes. 
	 */
		public void set(Object v)
	{
		// A single Texture3D, String or X3DNode is wrapped in a one-element array and passed back
		// in. For another field, its value is taken with node elements cloned and null slots kept
		// null. Node arrays are then stored by reference, while other arrays are copied into this
		// field's array. Any other class prints a message and returns without calling set().
		if (value == null || v == null)
			throw new RuntimeException(decodeString(""));
		if (v instanceof Texture3D)
			set(new Texture3D[] { (Texture3D)v });
		else
		if (v instanceof String)
			set(new String[] { (String)v });
		else
		if (v instanceof X3DNode)
			set(new X3DNode[] { (X3DNode)v });
		else
		if (v instanceof X3DField)
		{
			Object otherValue = ((X3DField)v).value;
			if (otherValue instanceof X3DNode[])
			{
				X3DNode[] nArr = (X3DNode[])otherValue;
				otherValue = new X3DNode[nArr.length];
				for (int i = 0; i < nArr.length; i++)
				{
					if (nArr[i] != null)
					  ((X3DNode[])otherValue)[i] = (X3DNode)nArr[i].clone();
				}
			}
			set(otherValue);
		}
		else
		if (v.getClass().isArray())
		{
			if (v instanceof X3DNode[])
				value = v;
			else
			{
				// A length change allocates a new array of the existing component type. Float
				// input into an int field is scaled by 32768, so 0.5 becomes 16384.
				if (Array.getLength(v) != Array.getLength(value))
				  value = Array.newInstance(value.getClass().getComponentType(),
							Array.getLength(v));
				// float values are stored as 17.15 fixed point in int arrays
				if (value instanceof int[] && v instanceof float[])
				for (int i = 0; i < Array.getLength(v); i++)
				{
					((int[])value)[i] = (int)(32768.0F
							* ((float[])v)[i]);
				}
				else
					ArrayWrapper.copyArray(v, 0, value, 0, Array.getLength(v));
			}
			set();
		}
		else
			System.err.println(decodeString("") + v.getClass());
	}
	
	public void set(boolean v)
	{
		((boolean[])value)[0] = v;
		set();
	}
	
	public void set(int v)
	{
		((int[])value)[0] = v;
		set();
	}
	
	public void set(float v)
	{
		((float[])value)[0] = v;
		set();
	}
	
	public void set(double v)
	{
		// Type 7 stores its double value in a float array.
		if (type == 7)
		   ((float[])value)[0] = (float)v;
		else
		   ((double[])value)[0] = v;
		set();
	}
	
	
	public boolean getBoolean()
	{
		return ((boolean[])value)[0];
	}
	
	public int getInt()
	{
		return ((int[])value)[0];
	}
	
	public float getFloat()
	{
		return ((float[])value)[0];
	}
	public double getDouble()
	{
		return ((double[])value)[0];
	}
	
	public String getString()
	{
		// Returns an empty string rather than failing when the array has no elements.
		return ((String[])value).length > 0 ? ((String[])value)[0] : "";
	}
	
	public X3DNode getNode()
	{
		return ((X3DNode[])value)[0];
	}
	
	public boolean[] getBooleanArray()
	{
		return (boolean[])value;
	}
	
	public int[] getIntArray()
	{
		return (int[])value;
	}
	
	public float[] getFloatArray()
	{
		// Int arrays are turned into a new float array by multiplying by 1/32768, so 16384 becomes
		// 0.5; edits to that result do not reach the field. Float arrays are returned as they are.
		if (value instanceof int[])
		{
			float[] result = new float[((int[])value).length];
			for (int i = result.length - 1; i >= 0; i--)
				result[i] = 3.0517578e-05F * ((int[])value)[i];
			return result;
		}
		return (float[])value;
	}
	
	public double[] getDoubleArray()
	{
		return (double[])value;
	}
	
	public String[] getStringArray()
	{
		return (String[])value;
	}
	
	public X3DNode[] getNodeArray()
	{
		return (X3DNode[])value;
	}
	
	public Texture3D getImage()
	{
		return ((Texture3D[])value)[0];
	}
	
	public Texture3D[] getImageArray()
	{
		return (Texture3D[])value;
	}
	
	public Object getValue() { return value; }
	
	/**
	 * Uses the same five-key XOR scheme with different keys.
	 */
	private static String decodeString(String s) {
    	char array[] = s.toCharArray();
    	for ( int i = 0, len = array.length; i < len; i++) {
    		char c = array[i];
    		switch (i % 5) {
    		case 0: 
    			c ^= 96;
				break;
    		case 1: 
    			c ^= 70;
				break;
    		case 2: 
    			c ^= 108;
				break;
    		case 3: 
    			c ^= 48;
    			break;
    		case 4: 
    			c ^= 56;
    			break;
    		}
    		array[i] = c;
    	}
    	return new String(array);
	}
}
