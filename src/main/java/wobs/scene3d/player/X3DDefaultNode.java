package wobs.scene3d.player;

/** A node that needs no behaviour beyond X3DNode's. */
public class X3DDefaultNode extends X3DNode
{
	public X3DDefaultNode(String name, int type, X3DField[] fields)
	{
		super(name, type, fields);
	}
	
	/** Creates an instance of the node for a USE statement */
	public X3DNode createUSEInstance()
	{
		X3DField[] f = new X3DField[getFieldsCount()];
		for (int i = 0; i < getFieldsCount(); i++)
			f[i] = getField(i).createUSEInstance();
		return new X3DDefaultNode(getName(), getType(), f);
	}
	
	/** Creates a copy of the node */
	public Object clone()
	{
		X3DField[] f = new X3DField[getFieldsCount()];
		for (int i = 0; i < getFieldsCount(); i++)
			f[i] = (X3DField)getField(i).clone();
		return new X3DDefaultNode(getName(), getType(), f);
	}
}
