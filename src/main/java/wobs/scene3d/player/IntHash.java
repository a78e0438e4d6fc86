package wobs.scene3d.player;

import java.util.HashMap;

/** A hash table from int keys to int values. */
public class IntHash {

	private final HashMap table = new HashMap();

	public boolean containsKey(int key) {
		return table.containsKey(Integer.valueOf(key));
	}

	/** The value of the key, or -1 if the key is not in the table. */
	public int get(int key) {
		Integer value = (Integer) table.get(Integer.valueOf(key));
		return value == null ? -1 : value.intValue();
	}

	public void put(int key, int value) {
		table.put(Integer.valueOf(key), Integer.valueOf(value));
	}

	public int size() {
		return table.size();
	}

	public IntHash copy() {
		IntHash copy = new IntHash();
		copy.table.putAll(table);
		return copy;
	}

	public Enum keys() {
		return new Enum(table.keySet().toArray());
	}

	/** Steps through the keys the table held when it was made. */
	public static class Enum {

		private final Object[] keys;

		private int next;

		Enum(Object[] keys) {
			this.keys = keys;
		}

		public boolean hasNext() {
			return next < keys.length;
		}

		public int next() {
			return ((Integer) keys[next++]).intValue();
		}
	}
}
