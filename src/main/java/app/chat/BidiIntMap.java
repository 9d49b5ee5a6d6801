/*
 * Keeps two HashMaps in step so an int and its name can be looked up either way, with names cased
 * by caseMode: 2 uppercases, 3 lowercases, and any other value keeps them as given.
 */
package app.chat;

import java.util.HashMap;

class BidiIntMap {

	/**
	 * This class provides a mapping from integers to Strings and back.
	 */

	HashMap stringToInt;
	HashMap intToString;
	int maxValue;
	String name;
	int caseMode;
	String prefix;
	boolean prefixed;

	static Integer[] INTEGER_CACHE = new Integer[64];

	static {
		for (int i = 0; i < INTEGER_CACHE.length; i++) {
			INTEGER_CACHE[i] = new Integer(i);
		}
	}

	public BidiIntMap(String name, int caseMode) {
		this.name = name;
		this.caseMode = caseMode;
		stringToInt = new HashMap();
		intToString = new HashMap();
		// With maxValue at Integer.MAX_VALUE, checkRange rejects only negative numbers.
		maxValue = Integer.MAX_VALUE;
	}

	public final void setPrefix(String prefix) {
		if (caseMode == 2) {
			prefix = prefix.toUpperCase();
		} else if (caseMode == 3) {
			prefix = prefix.toLowerCase();
		}

		this.prefix = prefix;
	}

	public static Integer boxInt(int i) {
		if (0 <= i && i < INTEGER_CACHE.length)
			return INTEGER_CACHE[i];
		else
			return new Integer(i);
	}

	public void checkRange(int i) {
		if (0 > i || i > maxValue) {
			throw new IllegalArgumentException(name + " " + i
					+ "is out of range");
		}
	}

	public final void addMapping(int i, String s) {
		checkRange(i);
		Integer value;
		if (0 <= i && i < INTEGER_CACHE.length)
			value = INTEGER_CACHE[i];
		else
			value = new Integer(i);

		if (caseMode == 2) {
			s = s.toUpperCase();
		} else if (caseMode == 3) {
			s = s.toLowerCase();
		}

		// A name mapped twice then points to the newer int, while the older int still maps back to
		// it.
		stringToInt.put(s, value);
		intToString.put(value, s);
	}

	public final String nameOf(int i) {
		checkRange(i);
		String s = (String) intToString.get(boxInt(i));
		if (s != null) {
			return s;
		} else {
			// Unmapped numbers fall back to their decimal text behind the prefix, which setPrefix
			// has already cased: prefix x under caseMode 2 with number 7 gives X7.
			s = Integer.toString(i);
			if (prefix != null) {
				s = new StringBuffer().append(prefix).append(s).toString();
			}

			return s;
		}
	}
}
