/*
 * Drives two steps of X3DScene by hand. The first is the time-sensor update, reached through
 * reflection because it is not public. The second is the end-of-frame pass, which runs an integer
 * sequencer. Nodes are built field by field in the order named by the helper and the inline
 * comments, so indices such as 8 (time) and 5 (value_changed) follow that order.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class X3DSceneTest
{
	/** A time sensor: cycleInterval, enabled, loop, startTime, stopTime, cycleTime, fraction, isActive, time, cycle count. */
	private static X3DNode timeSensor(boolean loop, double stopTime, boolean active)
	{
		// cycleInterval is 1, enabled is true and startTime is 0. loop, stopTime and isActive come
		// from the arguments.
		return new X3DDefaultNode("t", 48, new X3DField[] {
			new X3DField(8, 0, new double[] { 1 }), new X3DField(0, 0, new boolean[] { true }),
			new X3DField(0, 0, new boolean[] { loop }), new X3DField(8, 0, new double[1]),
			new X3DField(8, 0, new double[] { stopTime }), new X3DField(8, 0, new double[1]),
			new X3DField(7, 0, new float[1]), new X3DField(0, 0, new boolean[] { active }),
			new X3DField(8, 0, new double[1]), new X3DField(2, 0, new int[1]) });
	}
	
	// newFrame needs a scene read by Parser (its templates are emptied): its step is called alone.
	@Test
	void aTimeSensorReachingItsStopTimeLeavesTheSceneClock() throws Exception
	{
		X3DScene scene = X3DFieldTest.scene();
		X3DNode stopping = timeSensor(false, 5, true), starting = timeSensor(true, 0, false);
		scene.addChild(stopping);
		scene.addChild(starting);
		// The clock stands at 10, past the first sensor's stop time of 5.
		scene.currentTime = 10;
		Method step = X3DScene.class.getDeclaredMethod("updateTimeSensors", X3DNode.class);
		step.setAccessible(true);
		// The scene is both the receiver and the root node passed to the update.
		step.invoke(scene, scene);
		// The active sensor reports its stop time of 5 rather than 10. The looping, inactive
		// sensor with stop time 0 takes the current time of 10, and the scene clock itself stays
		// at 10.
		assertEquals(5, stopping.getDouble(8));
		assertEquals(10, starting.getDouble(8));
		assertEquals(10, scene.currentTime);
	}
	
	@Test
	void integerSequencerStaysOnItsLastKeyAboveIt()
	{
		X3DScene scene = X3DFieldTest.scene();
		// next, previous, set_fraction, key, keyValue, value_changed
		X3DNode sequencer = new X3DDefaultNode("s", 62, new X3DField[] {
			new X3DField(0, 0, new boolean[1]), new X3DField(0, 0, new boolean[1]), new X3DField(7, 0, new float[1]),
			new X3DField(18, 0, new float[] { 0, 0.5F, 1 }), new X3DField(13, 0, new int[] { 10, 20, 30 }),
			new X3DField(2, 0, new int[1]) });
		scene.addChild(sequencer);
		// A fraction of 2 lies above the last key, 1, so value_changed takes the last keyValue,
		// 30.
		sequencer.getField(2).set(2F);
		scene.endOfFrame();
		assertEquals(30, sequencer.getInt(5));
		// Setting next (field 0) steps on from the last key: the fraction becomes 0 and the value
		// moves to the first keyValue, 10.
		sequencer.getField(0).set(true);
		scene.endOfFrame();
		assertEquals(0, sequencer.getFloat(2));
		assertEquals(10, sequencer.getInt(5));
	}
}
