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

	public Typeface get(String assetsPath) {
		// Returns null both for an unknown path and for a path stored with a null typeface.
		if (typefaces.containsKey(assetsPath)) {
			return typefaces.get(assetsPath);
		}

		return null;
	}

	public void put(String assetsPath, Typeface typeface) {
		typefaces.put(assetsPath, typeface);
	}
}
