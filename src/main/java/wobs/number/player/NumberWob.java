package wobs.number.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;
import java.io.IOException;

/** A wob holding a number, which the wobs it is wired to read. */
public class NumberWob extends Wob {

	private double value;

	public void readData(DataInputStream in) throws IOException {
		value = in.readDouble();
	}

	public double getValue() {
		return value;
	}

}
