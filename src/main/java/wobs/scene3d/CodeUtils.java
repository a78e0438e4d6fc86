package wobs.scene3d;

/** The licence check of the 3D scene wob: it refuses every licence. */
public class CodeUtils {

	/**
	 * Checks the licence that a scene file names; no licence is accepted here.
	 * @throws SecurityException always
	 */
	public static void checkLicense(String limit) {
		throw new SecurityException();
	}
}
