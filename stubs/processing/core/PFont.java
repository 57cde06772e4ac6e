/*
 * Stand-in for the Processing-for-Android core library's PFont, which no registry serves. It holds
 * the typeface that createFont() found; nothing draws with it, as the renderer is not rebuilt.
 */
package processing.core;

import android.graphics.Typeface;

public class PFont {

	public final Typeface typeface;
	public final float size;

	public PFont(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}
}
