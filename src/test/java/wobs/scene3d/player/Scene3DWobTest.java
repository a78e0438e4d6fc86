/*
 * Builds a Scene3DWob and feeds it a serialized record that names a scene file which does not
 * exist. It then checks that init, scene preparation and painting all run and leave a memory usage
 * of zero.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galnotec.player.AwtArea;
import com.galnotec.player.Core;

class Scene3DWobTest
{
	@Test
	void aMissingSceneFileLeavesAnEmptyWob(@TempDir Path dir) throws Exception
	{
		// The anonymous subclass's initializer sets core and _container on the new wob before
		// readData is called.
		Scene3DWob wob = new Scene3DWob() {{ core = new Core(); _container = new AwtArea(this) {}; }};
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		// readData takes these values in this order: a UTF URI for the scene file, two booleans
		// and two ints. The URI points into a fresh temporary directory where no file is written.
		out.writeUTF(new File(dir.toFile(), "missing.x3db").toURI().toString());
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(0);
		wob.readData(new DataInputStream(new ByteArrayInputStream(data.toByteArray())));
		wob.init();
		wob.prepareForSceneRender();
		wob.paint(null);
		assertEquals(0, wob.getMemoryUsage());
	}
}
