package wobs.scene3d.player;

/** A light node (directional, point or spot light). */
public class X3DLightNode extends X3DNode
{
	public X3DLightNode(String name, int type, X3DField[] fields)
	{
		super(name, type, fields);
	}
	
	/** Creates an instance of the node for a USE statement */
	public X3DNode createUSEInstance()
	{
		X3DField[] f = new X3DField[getFieldsCount()];
		for (int i = 0; i < getFieldsCount(); i++)
			f[i] = getField(i).createUSEInstance();
		return new X3DLightNode(getName(), getType(), f);
	}
	
	/** Creates a copy of the node */
	public Object clone()
	{
		X3DField[] f = new X3DField[getFieldsCount()];
		for (int i = 0; i < getFieldsCount(); i++)
			f[i] = (X3DField)getField(i).clone();
		return new X3DLightNode(getName(), getType(), f);
	}
}
