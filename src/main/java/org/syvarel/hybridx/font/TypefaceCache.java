package org.syvarel.hybridx.font;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache
 */

public class TypefaceCache {
	/**
	 * The instance is created lazily on first call, without locking.
	 */
	private static TypefaceCache instance;
	private final Map<String, Typeface> typefaces = new HashMap<>();

	private TypefaceCache() {}

	public static TypefaceCache getInstance() {
		if (instance == null) {
			instance = new TypefaceCache();
		}

		return instance;
	}

	public Typeface get(String name) {
		// Returns null both for an unknown name and for a name stored with a null typeface.
		if (typefaces.containsKey(name)) {
			return typefaces.get(name);
		}

		return null;
	}

	public void put(String name, Typeface typeface) {
		typefaces.put(name, typeface);
	}
}
