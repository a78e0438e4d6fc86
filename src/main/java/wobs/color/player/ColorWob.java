package wobs.color.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;
import java.io.IOException;

/** A wob holding a colour (0xRRGGBB), which the wobs it is wired to read. */
public class ColorWob extends Wob {

	private int value;

	public void readData(DataInputStream in) throws IOException {
		value = in.readInt();
	}

	public int getValue() {
		return value;
	}

}
