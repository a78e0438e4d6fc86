package wobs.scene3d.player;

/** Is told when a readable field changes. */
public interface X3DFieldEventListener
{
	public void readableFieldChanged(X3DFieldEvent evt);
}
