/*
 * Turns queued AWT mouse and key events into per-update state kept in the inherited java.awt.Event
 * fields id, x, y, key, modifiers and clickCount. Listeners call enqueueMouse and enqueueKey. Each
 * update consumes at most one mouse event and at most one newly pressed key, leaving the rest
 * queued, so a caller can check hasPending and call update again. The query methods and the packed
 * int from buildState describe the state reached by the last update.
 */
package wobs.scene3d.player;

import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Keeps track of mouse and key state, fed from queued AWT events.
 */
public class EventState extends Event {

	/**
	 * clickCount 1 serves as the no-button value that isMouseDown tests against, and id -1 means
	 * no mouse event.
	 */
	public EventState() {
		super(null,-1,null);
		clickCount=1;
	}

	/**
	 * Instances for queued events
	 */
	private final ArrayWrapper.Obj
	mouseQueue= new ArrayWrapper.Obj(1),
	keyQueue= new ArrayWrapper.Obj(1),
	heldKeys= new ArrayWrapper.Obj(1);

	/**
	 * Position at the previous update or at the last press, used by the delta methods.
	 */
	private int lastX, lastY;

	/**
	 * Resets state
	 */
	public void reset() {
		// Leaves the mouse queue and the mouse fields untouched.
		keyQueue.clear();
		heldKeys.clear();
		key= modifiers= 0;
	}

	/**
	 * Enqueue a mouse event to update.
	 */
	public void enqueueMouse(MouseEvent mouseevent) {
		mouseQueue.add(new MouseEvent(mouseevent.getComponent(),mouseevent.getID(),mouseevent.getWhen(),mouseevent.getModifiers(),mouseevent.getX(),mouseevent.getY(),mouseevent.getClickCount(),mouseevent.isPopupTrigger()));
	}

	/**
	 * Enqueue a key event to update.
	 */
	public void enqueueKey(KeyEvent keyevent) {
		keyQueue.add(keyevent);
	}

	/**
	 * Takes the next queued events into the state.
	 */
	public void update() {
		// A release stays visible for exactly one update, because the next call restores
		// clickCount to 1. Setting id to -1 means no mouse event unless processMouse takes one,
		// and copying x and y makes the deltas measure movement since this call.
		if (id==MouseEvent.MOUSE_RELEASED)
			clickCount=1;
		id=-1;
		lastX=x;
		lastY=y;
		processMouse();
		processKey();
	}

	/**
	 * Takes the next press or release, or else the last queued mouse event
	 */
	private void processMouse() {
		// Moves and drags before the last queued event are dropped, but a press or release ends
		// the loop and leaves later events queued. Example: a queue of move, move, press, drag
		// gives the press now and the drag on the next update.
		for (; mouseQueue.getSize()!=0;) {
			MouseEvent mouseevent= (MouseEvent) mouseQueue.get(0);
			mouseQueue.remove(0);
			if ((mouseevent.getID()==MouseEvent.MOUSE_PRESSED || mouseevent.getID()==MouseEvent.MOUSE_RELEASED)
					|| (mouseQueue.getSize()==0)) {
				x=mouseevent.getX();
				y=mouseevent.getY();
				id=mouseevent.getID();
				// When a system property contains a given substring, the button is read from the
				// modifier masks 1, 6 and 0x10 in that order. Otherwise it is read from 0x14 (both
				// bits set), then 0x10, then 4. isRightButton tests for clickCount 0.
				if (System.getProperty(decode("")).toLowerCase().indexOf(decode(""))!=-1) {
					if ((mouseevent.getModifiers() & 1)>0)
						clickCount=3;
					else if ((mouseevent.getModifiers() & 6)>0)
						clickCount=2;
					else if ((mouseevent.getModifiers() & 0x10)>0)
						clickCount=0;
					else
						clickCount=1;
				} else {
					if ((mouseevent.getModifiers() & 0x14)==20)
						clickCount=3;
					else if ((mouseevent.getModifiers() & 0x10)>0)
						clickCount=0;
					else if ((mouseevent.getModifiers() & 4)>0)
						clickCount=2;
					else
						clickCount=1;
				}
				// A press resets the reference point, so both deltas are zero on the press update.
				if (mouseevent.getID()==MouseEvent.MOUSE_PRESSED) {
					lastX=x;
					lastY=y;
				}
				break;
			}
		}
	}

	/**
	 * Updates current and cumulative keypresses
	 */
	private void processKey() {
		for (; keyQueue.getSize()!=0;) {
			KeyEvent keyevent= (KeyEvent) keyQueue.get(0);
			int nKey= keyevent.getKeyCode();
			keyQueue.remove(0);
			// Skips key-typed events and CHAR_UNDEFINED codes, and also Control, Shift and Meta
			// when the property check matches. Only a press of a key other than the current one
			// counts as new: it is pushed on heldKeys and ends the loop, while repeats of the
			// current key only refresh modifiers.
			if (nKey!=KeyEvent.CHAR_UNDEFINED && keyevent.getID()!=KeyEvent.KEY_TYPED && (System.getProperty(decode("")).toLowerCase().indexOf(decode(""))==-1 || (nKey!=KeyEvent.VK_CONTROL && nKey!=KeyEvent.VK_SHIFT && nKey!=KeyEvent.VK_META))) {
				boolean usedKey= keyevent.getID()==KeyEvent.KEY_PRESSED && nKey!=key;
				if (keyevent.getID()==KeyEvent.KEY_PRESSED) {
					key= nKey;
					modifiers= keyevent.getModifiers();
					if (usedKey)
						heldKeys.add(new Integer(keyevent.getKeyCode()));
				}
				else if (keyevent.getID()==KeyEvent.KEY_RELEASED) {
					// Integer equality is by value, so this removes the first held entry with the
					// same code.
					heldKeys.remove(new Integer(keyevent.getKeyCode()));
					// Releasing the current key falls back to the most recently pressed key still
					// held, or to 0. Example: press A, press B, release B leaves key as A.
					if (keyevent.getKeyCode()==key)
						key= heldKeys.getSize()>0 ? ((Integer) heldKeys.get(heldKeys.getSize()-1)).intValue() : 0;
					modifiers= keyevent.getModifiers();
				}
				if (usedKey)
					break;
			}
		}
	}

	public boolean isMouseDown() {
		return clickCount!=1;
	}

	public boolean isMousePressed() {
		return id==MouseEvent.MOUSE_PRESSED;
	}

	public boolean isMouseReleased() {
		return id==MouseEvent.MOUSE_RELEASED;
	}

	public boolean isDragging() {
		return id==MouseEvent.MOUSE_DRAGGED;
	}

	public boolean isRightButton() {
		return clickCount==0;
	}

	public boolean hasMoved() {
		return getDeltaX()!=0 || getDeltaY()!=0;
	}

	public int getDeltaX() {
		return x-lastX;
	}

	public int getDeltaY() {
		return y-lastY;
	}

	/**
	 * Packs clickCount into bits 30 and 31, the key code from bit 4 up, and the low four modifier
	 * bits. Example: clickCount 2, key 65 and modifiers 1 give 0x80000411.
	 */
	private int buildState() {
		return clickBits() | keyBits();
	}

	private int clickBits() {
		return clickCount << 30;
	}

	private int keyBits() {
		return (key << 4) | (modifiers & 0xF);
	}

	public boolean hasPending() {
		return mouseQueue.getSize()!=0 || keyQueue.getSize()!=0;
	}

	public boolean matchesState(int state) {
		return buildState()==state;
	}

	/**
	 * The argument must carry only click bits, since the lower bits of clickBits are always zero.
	 */
	public boolean matchesClick(int state) {
		return clickBits()==state;
	}

	/**
	 * (state << 2) >>> 2 clears the two click bits, so a full buildState value can be passed;
	 * 0x80000411 becomes 0x411.
	 */
	public boolean matchesKey(int state) {
		return keyBits()==((state << 2) >>> 2);
	}
	
	 private static String decode(String s) {
	   	 char c[] = s.toCharArray();
	   	 for (int i = 0, j = c.length; i < j; i++) {
	   	     int mask;
	   	     switch (i % 5) {
	   	         case 0:
	   	             mask = 10;
	   	             break;
	   	         case 1:
	   	             mask = 116;
	   	             break;
	   	         case 2:
	   	             mask = 80;
	   	             break;
	   	         case 3:
	   	             mask = 8;
	   	             break;
	   	         default:
	   	             mask = 56;
	   	             break;
	   	     }
	   	     c[i] ^= mask;
	   	 }
	   	 return new String(c);
	   }

}
