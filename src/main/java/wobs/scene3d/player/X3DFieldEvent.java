package wobs.scene3d.player;

/** A change of a field's value at a scene time; the data is the new value. */
public class X3DFieldEvent
{
	private final X3DField field;
	private final double time;
	private final Object data;
	
	public X3DFieldEvent(X3DField field, double time, Object data)
	{
		this.field = field;
		this.time = time;
		this.data = data;
	}
	
	public Object getData() { return data; }
}
