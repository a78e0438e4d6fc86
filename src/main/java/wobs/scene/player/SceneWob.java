/*
 * Concrete scene wob that adds nothing to SceneWobBase; both constructors only delegate to the
 * base class.
 */
package wobs.scene.player;

import com.galnotec.player.Core;
import com.galnotec.player.SceneWobBase;
import com.galnotec.player.WfImage;

public class SceneWob extends SceneWobBase {

	public SceneWob() {}

	public SceneWob(Core core, WfImage image) {
		super(core, image);
	}

}
