package wobs.scene3d.player;

import java.util.HashMap;

/** A hash table over object keys; int keys are held as WF3DInt. */
public class Hash {

	private final HashMap table = new HashMap();

	public Object get(Object key) {
		return table.get(key);
	}

	public Object get(int key) {
		return table.get(new WF3DInt(key));
	}

	public void put(Object key, Object value) {
		table.put(key, value);
	}

	public void put(int key, Object value) {
		table.put(new WF3DInt(key), value);
	}

	public void remove(Object key) {
		table.remove(key);
	}

	public boolean contains(Object key) {
		return table.containsKey(key);
	}

	public void add(Object key) {
		table.put(key, key);
	}

	public void clear() {
		table.clear();
	}

	public Enum keys() {
		return new Enum(table.keySet().toArray());
	}

	public Enum elements() {
		return new Enum(table.values().toArray());
	}

	/** Steps through the keys or values the table held when it was made. */
	public static class Enum {

		private final Object[] items;

		private int next;

		Enum(Object[] items) {
			this.items = items;
		}

		public boolean hasMoreElements() {
			return next < items.length;
		}

		public Object nextElement() {
			return items[next++];
		}
	}

	/** An int key. */
	public static class WF3DInt {

		public final int value;

		public WF3DInt(int value) {
			this.value = value;
		}

		public boolean equals(Object o) {
			return o instanceof WF3DInt && ((WF3DInt) o).value == value;
		}

		public int hashCode() {
			return value;
		}
	}
}
