package com.tordavan.epsfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
	private static Typeface typefaceDefault = null;

	// Load a font by file name and add it to the cache, falling back to the Android default font
	public static Typeface get(String fontName, String fontDefaultName, Context context) {
		// Without a context neither assets nor the default typeface is looked up, so callers may
		// get null here.
		if (context == null) return null;
		Typeface tf = null;
		if (fontName != null && fontName.length() > 0) {
			// Only the last path segment is kept, split on backslash or slash, so "a/b\\c.ttf" is
			// cached and loaded as "c.ttf" under Fonts/.
			String[] fontNamePieces = fontName.split("[\\\\|/]");
			fontName = fontNamePieces[fontNamePieces.length - 1];
			String assetPath = ("Fonts/" + fontName);
			tf = fontCache.get(fontName);
			if (tf == null) {
				// try to load from asset
				try {
					tf = Typeface.createFromAsset(context.getAssets(), assetPath);
				} catch (Exception e) { }
				// try to load from file
				if (tf == null) {
					try {
						// The fallback loads from the path in fontDefaultName; if that throws, the
						// method returns null at once and skips the default font below.
						tf = Typeface.createFromFile(fontDefaultName);
					} catch (Exception e) {
						return tf;
					}
				}
				// cache
				if (tf != null)
					fontCache.put(fontName, tf);
			}
		}
		// A null or empty fontName goes straight here and always yields the shared NORMAL default,
		// which is never stored in the hash table.
		if (tf == null) {
			// Android default font.
			if (typefaceDefault == null)
				typefaceDefault = Typeface.defaultFromStyle(Typeface.NORMAL);
			tf = typefaceDefault;
		}
		return tf;
	}
}
