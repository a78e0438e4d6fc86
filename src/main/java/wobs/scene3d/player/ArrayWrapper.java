/*
 * Growable arrays of int, float, boolean and Object values, plus static reflection helpers that
 * work on any array. The abstract base keeps the used size in fSize, and each nested subclass owns
 * a public data array. Base methods pick the subclass with instanceof and treat anything that is
 * not Int, Float or Bool as Obj. Appends go through ensureCapacity, which grows geometrically,
 * while reserve grows to an exact size. The static helpers never shrink an array in place:
 * removeAt, removeElement and append return new arrays, and resizeArray returns its input when it
 * is already long enough.
 */
package wobs.scene3d.player;

import java.lang.reflect.Array;

/**
 * A general purpose wrapper class for an array
 */
public abstract class ArrayWrapper {

	public int getSize() {
		return fSize;
	}

	/**
	 * Drops every element; for Obj this also nulls each used slot through removeTail.
	 */
	public void clear() {
		removeTail(fSize);
	}

	/**
	 * Shrinks the size by i, clamped at zero, and keeps the capacity. For Obj the dropped slots
	 * are set to null, so the array holds no references past fSize. Example: with size 5,
	 * removeTail(2) nulls slots 3 and 4 and leaves size 3, while removeTail(9) nulls 0 to 4 and
	 * leaves size 0.
	 */
	public void removeTail(int i) {
		if (this instanceof Obj) {
			for (int j = Math.max(0, fSize - i); j < fSize; j++) {
				((Obj) this).data[j] = null;
			}
		}
		fSize = Math.max(0, fSize - i);
	}

	/**
	 * Capacity is the length of the subclass's data array, not the used size.
	 */
	protected int getCapacity() {
		if (this instanceof Int) {
			return ((Int) this).data.length;
		} else if (this instanceof Float) {
			return ((Float) this).data.length;
		} else if (this instanceof Bool) {
			return ((Bool) this).data.length;
		} else {
			return ((Obj) this).data.length;
		}
	}

	/**
	 * Does nothing when i already fits. Otherwise the (Object) casts select the generic growArray,
	 * which grows to max(i, capacity*3/2+1). Example: capacity 4 and i = 5 give a new array of 7,
	 * so repeated adds reallocate rarely.
	 */
	protected void ensureCapacity(int i) {
		if (i <= getCapacity()) return;
		if (this instanceof Int) {
			((Int) this).data = (int[]) growArray((Object) ((Int) this).data, i);
		} else if (this instanceof Float) {
			((Float) this).data = (float[]) growArray((Object) ((Float) this).data, i);
		} else if (this instanceof Bool) {
			((Bool) this).data = (boolean[]) growArray((Object) ((Bool) this).data, i);
		} else {
			((Obj) this).data = (Object[]) growArray(((Obj) this).data, i);
		}
	}

	/**
	 * Unlike ensureCapacity, the typed growArray overloads and resizeArray grow to exactly i when
	 * it exceeds the capacity. A smaller i leaves the array as it is, so reserve never shrinks.
	 * The cached Class is only used for Obj when data is null.
	 */
	public void reserve(int i) {
		if (this instanceof Int) {
			((Int) this).data = growArray(((Int) this).data, i);
		} else if (this instanceof Float) {
			((Float) this).data = growArray(((Float) this).data, i);
		} else if (this instanceof Bool) {
			((Bool) this).data = growArray(((Bool) this).data, i);
		} else {
			((Obj) this).data = (Object[]) resizeArray(((Obj) this).data, (objectArrayClass != null) ? objectArrayClass : (objectArrayClass = classForName(decode(""))), i);
		}
	}

	/**
	 * Chooses the subclass by comparing the array's runtime class with lazily cached Class
	 * objects, falling back to Obj, whose cast needs an Object array. The wrapper shares the given
	 * array instead of copying it, and its size starts at 0, so the existing elements count as
	 * spare capacity and the first add writes index 0.
	 */
	public static final ArrayWrapper wrap(Object array) {
		ArrayWrapper arraywrapper;
		if (array.getClass().equals((intArrayClass != null) ? intArrayClass : (intArrayClass = classForName(decode(""))))) {
			arraywrapper = new Int(0);
			((Int) arraywrapper).data = (int[]) array;
		} else if (array.getClass().equals((floatArrayClass != null) ? floatArrayClass : (floatArrayClass = classForName(decode(""))))) {
			arraywrapper = new Float(0);
			((Float) arraywrapper).data = (float[]) array;
		} else if (array.getClass().equals((booleanArrayClass != null) ? booleanArrayClass : (booleanArrayClass = classForName(decode(""))))) {
			arraywrapper = new Bool(0);
			((Bool) arraywrapper).data = (boolean[]) array;
		} else {
			arraywrapper = new Obj(0);
			((Obj) arraywrapper).data = (Object[]) array;
		}
		return arraywrapper;
	}

	/**
	 * Linear scan over any array through reflection, so primitive elements come back boxed.
	 * element must be non-null because its equals is called. Returns the first match or -1.
	 */
	public static final int indexOf(Object array, Object element) {
		int j = -1;
		while (++j < Array.getLength(array)) {
			if (element.equals(Array.get(array, j))) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Scans from the end, so it returns the last match or -1; element must be non-null.
	 */
	public static final int lastIndexOf(Object array, Object element) {
		int j = Array.getLength(array);
		while (--j >= 0) {
			if (element.equals(Array.get(array, j))) {
				return j;
			}
		}
		return -1;
	}

	public static final boolean contains(Object array, Object element) {
		return indexOf(array, element) >= 0;
	}

	/**
	 * Returns a new array one element longer, with element in the last slot; the input array is
	 * left unchanged.
	 */
	public static final Object append(Object array, Object element) {
		Object result;
		Array.set(result = resizeArray(array, array.getClass().getComponentType(), Array.getLength(array) + 1), Array.getLength(array), element);
		return result;
	}

	/**
	 * Shallow copy: a new array of the same component type and length, filled by copyInto.
	 */
	public static final Object cloneArray(Object array) {
		return copyInto(array, Array.newInstance(array.getClass().getComponentType(), Array.getLength(array)));
	}

	/**
	 * Returns target. In the same-array int case, the indices are pre-decremented so that the
	 * loop's pre-increments start exactly at sourcePos and targetPos. Every other case goes to
	 * System.arraycopy, and its bounds and type exceptions apply.
	 */
	public static final Object copyArray(Object source, int sourcePos, Object target, int targetPos, int length) {
		// the same int array is copied forward element by element
		if (source == target && source instanceof int[]) {
			sourcePos--;
			targetPos--;
			while (--length >= 0) {
				((int[]) target)[++targetPos] = ((int[]) target)[++sourcePos];
			}

		} else {
			System.arraycopy(source, sourcePos, target, targetPos, length);
		}
		return target;
	}

	public static final Object copyInto(Object source, Object target) {
		return copyArray(source, 0, target, 0, Array.getLength(source));
	}

	/**
	 * Returns a new array of exactly getSize() elements, so unused capacity is left out.
	 */
	public Object copy() {
		if (this instanceof Int) {
			return copyArray(((Int) this).data, 0, new int[getSize()], 0, getSize());
		} else if (this instanceof Float) {
			return copyArray(((Float) this).data, 0, new float[getSize()], 0, getSize());
		} else if (this instanceof Bool) {
			return copyArray(((Bool) this).data, 0, new boolean[getSize()], 0, getSize());
		} else {
			return copyArray(((Obj) this).data, 0, new Object[getSize()], 0, getSize());
		}
	}

	/**
	 * Always returns a new, longer array of max(j, length*3/2+1). Example: length 10 and j = 11
	 * give 16, and a j below the length still grows the array to 16.
	 */
	public static final Object growArray(Object array, int j) {
		return resizeArray(array, array.getClass().getComponentType(), Math.max(j, Array.getLength(array) * 3 / 2 + 1));
	}

	/**
	 * The typed overloads grow to exactly j. They return the input when it already has j or more
	 * elements, and a null input yields a fresh array of length j.
	 */
	public static final int[] growArray(int ints[], int j) {
		return (int[]) resizeArray(ints, int.class, j);
	}

	public static final byte[] growArray(byte bytes[], int j) {
		return (byte[]) resizeArray(bytes, byte.class, j);
	}

	public static final boolean[] growArray(boolean flags[], int j) {
		return (boolean[]) resizeArray(flags, boolean.class, j);
	}

	public static final float[] growArray(float floats[], int j) {
		return (float[]) resizeArray(floats, float.class, j);
	}

	/**
	 * Creates an array of componentType when array is null. Otherwise componentType is ignored and
	 * the longer copy uses the existing component type. It never shrinks: a j no larger than the
	 * length returns the same array.
	 */
	public static final Object resizeArray(Object array, Class componentType, int j) {
		if (array == null) {
			array = Array.newInstance(componentType, j);
		} else if (j > Array.getLength(array)) {
			Object old = array;
			copyInto(old, array = Array.newInstance(array.getClass().getComponentType(), j));
		}
		return array;
	}

	/**
	 * Grows ints to at least j and sets indices 0 to j-1 to k. j is rebased to j-9 and l starts at
	 * -1; each pass writes eight slots, and the update step rewrites the last of them. Example j =
	 * 20: two passes fill 0 to 15, then the tail runs while l < 19 and fills 16 to 19. For j of 8
	 * or less the main loop is skipped and the tail fills everything.
	 */
	public static final int[] fill(int ints[], int j, int k) {
		ints = growArray(ints, j);
		int l;
		for (j -= 9, l = -1; l < j; ints[l] = k) {
			ints[++l] = k;
			ints[++l] = k;
			ints[++l] = k;
			ints[++l] = k;
			ints[++l] = k;
			ints[++l] = k;
			ints[++l] = k;
			ints[++l] = k;
		}

		while (l < j + 8) {
			ints[++l] = k;
		}
		return ints;
	}

	/**
	 * Writes value into height rows of width ints each, with row r starting at offset + (top + r)
	 * * scanline, so any horizontal start must be folded into offset. ints is not grown and must
	 * already cover every row. Example: offset 5, top 2, scanline 100 and width 6 fill indices 205
	 * to 210 in the first row.
	 */
	public static final int[] fillRect(int ints[], int offset, int top, int width, int height, int scanline, int value) {
		for (int row = 0; row < height; row++) {
			int i = (offset + (top + row) * scanline) - 1;
			int end;
			for (end = (i + width) - 4; i < end; ints[++i] = value) {
				ints[++i] = value;
				ints[++i] = value;
				ints[++i] = value;
			}

			while (i < end + 4) {
				ints[++i] = value;
			}
		}

		return ints;
	}

	/**
	 * Grows the array to at least j, then writes from index j-1 down to 0. The loop body is empty
	 * because the assignment happens in the update step.
	 */
	public static final boolean[] fill(boolean flags[], int j, boolean flag) {
		for (flags = growArray(flags, j); --j >= 0; flags[j] = flag) {
			;
		}
		return flags;
	}

	public static final float[] fill(float floats[], int j, float f) {
		for (floats = growArray(floats, j); --j >= 0; floats[j] = f) {
			;
		}
		return floats;
	}

	public static final byte[] fill(byte bytes[], int j, byte value) {
		for (bytes = growArray(bytes, j); --j >= 0; bytes[j] = value) {
			;
		}
		return bytes;
	}

	/**
	 * Removes only the first element equal to element and returns a new array; with no match, the
	 * original array comes back unchanged. Entries before the match must be non-null because their
	 * equals is called.
	 */
	public static final Object removeElement(Object array, Object element) {
		for (int j = 0; j < Array.getLength(array); j++) {
			if (Array.get(array, j).equals(element)) {
				return removeAt(array, j);
			}
		}

		return array;
	}

	/**
	 * Builds an array one element shorter: slots before j are copied as they are, and those after
	 * j shift down by one. Example: for length 5 and j = 1, index 0 is copied, then indices 2 to 4
	 * go to 1 to 3.
	 */
	public static final Object removeAt(Object array, int j) {
		Object result = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array) - 1);
		copyArray(array, 0, result, 0, j);
		copyArray(array, j + 1, result, j, Array.getLength(result) - j);
		return result;
	}

	/**
	 * Treats null as an empty array.
	 */
	public static final int lengthOf(Object array) {
		return array != null ? Array.getLength(array) : 0;
	}

	/**
	 * Number of used elements at the front of data; add, removeTail and setSize keep it between 0
	 * and the capacity.
	 */
	protected int fSize;

	/**
	 * Class objects are looked up on first use, then reused by wrap and reserve.
	 */
	static Class objectArrayClass;

	static Class intArrayClass;

	static Class floatArrayClass;

	static Class booleanArrayClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so
	 * callers need no try block.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * XORs each character with a key of five values that cycles by position; the results are
	 * passed to Class.forName.
	 */
	private static String decode(String s) {
		char c[] = s.toCharArray();
		for (int i = 0, j = c.length; i < j; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 101;
					break;
				case 3:
					mask = 16;
					break;
				default:
					mask = 116;
					break;
			}
			c[i] ^= mask;
		}

		return new String(c);
	}

	/** An array of objects. */
	public static class Obj extends ArrayWrapper {

		/**
		 * Backing store; remove and removeTail keep the slots from fSize onward null.
		 */
		public Object[] data;

		public Obj(int capacity) {
			data = new Object[capacity];
		}

		/**
		 * Starting from Obj(1), the capacity goes 1, 2, 4, 7 as elements are added, following
		 * ensureCapacity's growth rule.
		 */
		public void add(Object o) {
			ensureCapacity(fSize + 1);
			data[fSize++] = o;
		}

		public Object get(int i) {
			return data[i];
		}

		public void set(int i, Object o) {
			data[i] = o;
		}

		/**
		 * Searches only the first fSize slots; o must be non-null because its equals is called.
		 */
		public int indexOf(Object o) {
			for (int j = 0; j < fSize; j++) {
				if (o.equals(data[j])) {
					return j;
				}
			}
			return -1;
		}

		public boolean contains(Object o) {
			return indexOf(o) >= 0;
		}

		/**
		 * Shifts the later elements down one place, then nulls the freed last slot. Example: with
		 * size 4, remove(1) moves slots 2 and 3 to 1 and 2, nulls slot 3 and leaves size 3.
		 */
		public void remove(int i) {
			copyArray(data, i + 1, data, i, fSize - i - 1);
			data[--fSize] = null;
		}

		public void remove(Object o) {
			int i = indexOf(o);
			if (i >= 0) {
				remove(i);
			}
		}

		/**
		 * Copies the used elements into a new array of componentType; System.arraycopy throws
		 * ArrayStoreException if an element does not fit that type.
		 */
		public Object toArray(Class componentType) {
			return copyArray(data, 0, Array.newInstance(componentType, fSize), 0, fSize);
		}
	}

	/** An array of ints. */
	public static class Int extends ArrayWrapper {

		public int[] data;

		public Int(int capacity) {
			data = new int[capacity];
		}

		public void add(int v) {
			ensureCapacity(fSize + 1);
			data[fSize++] = v;
		}

		public int get(int i) {
			return data[i];
		}

		public void set(int i, int v) {
			data[i] = v;
		}
	}

	/** An array of floats. */
	public static class Float extends ArrayWrapper {

		public float[] data;

		public Float(int capacity) {
			data = new float[capacity];
		}
	}

	/** An array of booleans. */
	public static class Bool extends ArrayWrapper {

		public boolean[] data;

		public Bool(int capacity) {
			data = new boolean[capacity];
		}

		/**
		 * Writes flag into the first fSize slots only. fill's returned array is ignored, which
		 * works because setSize reserves at least fSize slots before raising the size.
		 */
		public void setAll(boolean flag) {
			fill(data, fSize, flag);
		}

		/**
		 * Grows the capacity to exactly size when needed. Shrinking keeps the old values beyond
		 * the new size.
		 */
		public void setSize(int size) {
			reserve(size);
			fSize = size;
		}

		/**
		 * Returns the capacity, which can exceed getSize().
		 */
		public int getMemorySize() {
			return data.length;
		}
	}
}
