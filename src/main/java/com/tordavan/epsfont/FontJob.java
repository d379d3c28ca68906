package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import java.nio.IntBuffer;
import java.nio.charset.Charset;

public class FontJob {
	/** The measured glyph and texture dimensions. */
	class GlyphMetrics {
		/** The x bearing. */
		public float bearingX;
		/** The y bearing. */
		public float bearingY;
		/** The texture height. */
		public int textureHeight;
		/** The texture width. */
		public int textureWidth;
		/** The glyph height. */
		public int glyphHeight;
		/** The glyph width. */
		public int glyphWidth;
		/** The hori advance. */
		public float advanceX;
		/** The correct for V bearings when rendered. */
		public float renderYOffset;
	}

	/** The preallocated metric data. */
	static float glyphMetricBuf[] = new float[9];

	/**
	 * Filled by prepare() during construction; render() and getGlyphMetrics() read it afterwards.
	 */
	public GlyphMetrics glyphMetrics;

	/** The ascender. */
	private int ascender;
	/** The descender. */
	private int descender;
	/** The treat as black and white. */
	private boolean isBlackOnWhite;
	/** The treat as an alpha only texture. */
	private boolean isAlphaTexture;
	/** The horizontal align. */
	private int alignment;
	/** Maxiumum width constraint */
	private int maxWidthPixels;
	/** Maxiumum height constraint */
	private int maxHeightPixels;
	/** The packed atlas texture modifier. */
	private boolean packedAtlasTexture;
	/** The active paragraph text. */
	private StaticLayout layout;
	/** The actual text to draw. */
	private String text;
	/** The TTF font name. */
	private String fontName;
	/** The TTF font size. */
	private int fontSize;
	/** The active paint. */
	private TextPaint paint;
	/** The outline appender width. */
	private float outlineWidth;
	/** The drop shadow appender. */
	private float dropShadowHeight;
	/** Font scale for signed distance field */
	private int signedDistanceField;


	/** The render mode (plain or anti-aliased) */
	private int renderMode;
	/** The texture ID */
	private int textureID;
	/** The texture byte alignment */
	private int textureAlign;
	/** The x scale transform */
	private float transformX;
	/** This contains RTL characters */
	private boolean isRTL;

	/**
	 * Instantiates a new font job.
	 * 
	 * @param newText
	 *            the new text
	 * @param newFont
	 *            the new font
	 * @param newSize
	 *            the new size
	 * @param newAlphaEffect
	 *            the new alpha only texture
	 * @param newBlackOnWhiteEffect
	 *            the new black on white
	 * @param newPackedAtlasTexture
	 *            the new packed atlas texture modifier
	 * @param newOutline
	 *            the new outline width
	 * @param newDropShadow
	 *            the new drop shadow height
	 * @param newTransformX
	 *            the the x scale transform
	 * @param newRenderMode
	 *            the new render mode (plain or anti-aliased)
	 * @param newSignedDistanceField
	 *            the new signed distance field
	 * @param newHorizontalAlignment
	 *            the new horizontal align
	 * @param newMaxWidth
	 *            the new maximum width constraint
	 * @param newMaxHeight
	 *            the new maximum height constraint
	 * @param newTextureAlign
	 *            the new texture byte alignment
	 * @param newTextureID
	 *            the new texture id
	 */
	public FontJob(byte[] newText, String newFont, int newSize, boolean newAlphaEffect, boolean newBlackOnWhiteEffect,
			boolean newPackedAtlasTexture, float newOutline, float newDropShadow, float newTransformX,
			int newRenderMode, int newSignedDistanceField, int newHorizontalAlignment,
			int newMaxWidth, int newMaxHeight, int newTextureAlign, int newTextureID) {
		// Copy the params over
		text = new String(newText, Charset.forName("UTF-8")); //$NON-NLS-1$
		fontName = newFont;
		fontSize = newSize;
		isAlphaTexture = newAlphaEffect;
		isBlackOnWhite = newBlackOnWhiteEffect;
		alignment = newHorizontalAlignment;
		maxWidthPixels = newMaxWidth;
		maxHeightPixels = newMaxHeight;
		textureID = newTextureID;
		textureAlign = newTextureAlign;
		packedAtlasTexture = newPackedAtlasTexture;
		renderMode = newRenderMode;
		transformX = newTransformX;
		// Checked once from the decoded text; render() uses it to flip the sign of the outline
		// offset.
		isRTL = IsRTL(text);

		// Signed distance fields disable outline and drop shadow
		if (newSignedDistanceField != 0) {
			// Distance-field jobs zero outline and drop shadow before prepare() runs, so all
			// padding below comes from signedDistanceField alone.
			outlineWidth = 0f;
			dropShadowHeight = 0f;

			signedDistanceField = newSignedDistanceField;
		} else {
			outlineWidth = newOutline;
			dropShadowHeight = newDropShadow;

			signedDistanceField = 0;
		}

		// Reset the glyph metrics
		glyphMetrics = new GlyphMetrics();
		glyphMetrics.bearingX = 0;
		glyphMetrics.bearingY = 0;
		glyphMetrics.renderYOffset = 0;

		// Measure the text and build the layout
		this.prepare();
	}

	/**
	 * Gets the glyph metric table.
	 * 
	 * @return the glyph metrics
	 */
	public float[] getGlyphMetrics() {
		// Return the metrics as a table
		glyphMetricBuf[0] = glyphMetrics.glyphWidth;
		// Slot order 0..8 is width, height, bearingX, bearingY, texture width, texture height,
		// advance, ascender, descender; readers index by position. The array is static and shared,
		// so each call overwrites the previous job's values.
		glyphMetricBuf[1] = glyphMetrics.glyphHeight;
		glyphMetricBuf[2] = glyphMetrics.bearingX;
		glyphMetricBuf[3] = glyphMetrics.bearingY;
		glyphMetricBuf[4] = glyphMetrics.textureWidth;
		glyphMetricBuf[5] = glyphMetrics.textureHeight;
		glyphMetricBuf[6] = glyphMetrics.advanceX;
		glyphMetricBuf[7] = ascender;
		glyphMetricBuf[8] = descender;
		return glyphMetricBuf;
	}

	/**
	 * Allows a custom font to be added to the cache
	 * 
	 * @param fontName
	 *            The combination of font name
	 * @param fontDefaultName
	 *            The full path to an optional asset
	 */
	public static void addFontCache(String fontName, String fontDefaultName) {
		// Used for its side effect of filling the cache; the returned typeface is discarded.
		FontCache.get(fontName, fontDefaultName, NativePlugin.getActivity());
	}

	/**
	 * Uses the font cache to find a typeface
	 * 
	 * @param fontName
	 *            The font name
	 * @return The Android typeface
	 */
	private static Typeface getCachedTypeface(String fontName) {
		Typeface tf = null;
		if (fontName.length() > 0) {
			// An empty default path is passed, so a font missing from the assets hits the file
			// fallback, which returns null on exception and leads to Typeface.create below.
			tf = FontCache.get(fontName + ".ttf", "", NativePlugin.getActivity());
			if (tf == null) {
				tf = Typeface.create(fontName, Typeface.NORMAL);
			}
		}
		// Default android font
		if (tf == null) {
			// Null name skips the lookup and returns the shared default typeface, or null without
			// an activity.
			tf = FontCache.get(null, null, NativePlugin.getActivity());
		}
		return tf;
	}

	/**
	 * Cap Height should be measured from  the top of a capital "H"  to the baseline.
	 * @param fontName the font name
	 * @param newSize	The font size
	 * @return The cap height in pixels
	 */
	public static int getCapHeight(String fontName, int newSize) {
		TextPaint paint = new TextPaint();
		Typeface tf = getCachedTypeface(fontName);
		if (tf != null) {
			paint.setTypeface(tf);
		}
		paint.setTextSize(newSize);
		Rect extents = new Rect(0, 0, 0, 0);
		paint.getTextBounds("H", 0, 1, extents);
		// Bounds top is negative above the baseline, so negating it gives the cap height in
		// pixels.
		return -extents.top;
	}
	
	/**
	 * Pad the texture width as required
	 * 
	 * @param width
	 *            The texture width in pixels
	 * @param align
	 *            The byte alignment of the texture
	 * @return The texture width in pixels with padding
	 */
	private int calculateTextureSize(int width, int align) {
		int textureWidth = width;

		// Positive align rounds up to a multiple and assumes a power of two, e.g. width 13, align
		// 4 gives 16.
		if (align > 1) {
			textureWidth = width + (align - 1);
			textureWidth = textureWidth & ~(align - 1);
		} else if (align < 0) {
			// Negative align rounds up to the next power of two, e.g. 100 becomes 128 and 128
			// stays 128; width 0 or overflow gives a non-positive result, clamped to 1.
			int pot = width - 1;
			pot |= pot >> 1;
			pot |= pot >> 2;
			pot |= pot >> 4;
			pot |= pot >> 8;
			pot |= pot >> 16;
			textureWidth = pot + 1;
			if (textureWidth <= 0)
				textureWidth = 1;
		}

		return textureWidth;
	}

	/**
	 * True as soon as any char has an RTL directionality; an empty string is false.
	 */
	private boolean IsRTL(String txt){
	for (int i=0;i<txt.length();i++){
	switch(Character.getDirectionality(txt.charAt(i))){
	case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
	case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
	case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
	case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
	return true;
	}
	}
	return false;
	}
	
	/**
	 * Prepare the text. This sets up the paint and layout and computes the glyph metrics
	 */
	private void prepare() {
		// Any exception leaves the metrics partly filled; fields not yet set stay at their zero
		// defaults.
		try {
			// Set text paint defaults
			paint = new TextPaint();

			// Load the typeface
			Typeface tf = getCachedTypeface(fontName);
			if (tf != null) {
				paint.setTypeface(tf);
			}
			if (fontSize > 0)
				paint.setTextSize(fontSize);

			// Text paint values
			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setLinearText(true);
			paint.setTextScaleX(transformX);
			paint.setFakeBoldText(false);
			paint.setAlpha(255);

			// Caclulate the need for a drop shadow
			if (dropShadowHeight != 0f)
				paint.setShadowLayer(0.01f, 0, dropShadowHeight, Color.argb(255, 127, 127, 127));

			// Calculate the need for an outline
			if (outlineWidth != 0f) {
				paint.setStyle(Paint.Style.STROKE);
				// The stroke straddles the outline path, so doubling gives outlineWidth on each
				// side.
				paint.setStrokeWidth(outlineWidth * 2f);
				paint.setStrokeJoin(Paint.Join.ROUND);
			}

			// Expand so that we can resolve the width
			float desiredWidth = android.text.Layout.getDesiredWidth(text, paint);
			glyphMetrics.glyphWidth = (int) (Math.ceil(desiredWidth));

			// Choose the horizontal align
			Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
			if (alignment == 1)
				align = Layout.Alignment.ALIGN_CENTER;
			else if (alignment == 2)
				align = Layout.Alignment.ALIGN_OPPOSITE;
			//  Padding is required to prevent pixel edging at (0,0) horizontal depending on output channels
			glyphMetrics.glyphWidth = (int) ( glyphMetrics.glyphWidth + 2*outlineWidth );
			// Width grows by both outline sides plus the SDF margin, e.g. 40 + 2*2 + 8 = 52, then
			// is clamped to maxWidthPixels and kept at least 1 so the layout width stays positive.
			glyphMetrics.glyphWidth += signedDistanceField;
			if (glyphMetrics.glyphWidth > maxWidthPixels) {
				glyphMetrics.glyphWidth = maxWidthPixels;
			}
			if (glyphMetrics.glyphWidth <= 0) {
				glyphMetrics.glyphWidth = 1;
			}
			
			// The layout wraps at the clamped width, so text wider than maxWidthPixels breaks onto
			// more lines.
			layout = new StaticLayout(text, paint, glyphMetrics.glyphWidth, align, 1.0f, 0.0f, false);

			// Calculate the ascent / descent for this FontJob
			Paint.FontMetricsInt fontMetricsToMeasureExtraHeight = paint.getFontMetricsInt();
			ascender = -fontMetricsToMeasureExtraHeight.ascent;
			descender = fontMetricsToMeasureExtraHeight.descent;

			if (packedAtlasTexture) {
				// Get the packed metrics
				Rect textBounds = new Rect(0, 0, 0, 0);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				glyphMetrics.bearingX = textBounds.left;
				glyphMetrics.bearingY = -textBounds.top;
				glyphMetrics.glyphWidth = textBounds.right - textBounds.left;
				glyphMetrics.glyphWidth = (int) ( glyphMetrics.glyphWidth + 2*outlineWidth);
				glyphMetrics.glyphWidth += signedDistanceField;
				glyphMetrics.glyphHeight = textBounds.bottom - textBounds.top;
				// Shifts the drawing so the tight bounds top lands at row 0 instead of the ascent
				// line.
				glyphMetrics.renderYOffset = textBounds.top + this.ascender;
			} else {
				// Use the layout height
				glyphMetrics.glyphHeight = layout.getHeight();
				// For static layout, the glyph can touch the top (0,0) so doe top padding
				glyphMetrics.bearingY = 0;
				glyphMetrics.renderYOffset = 0;
			}
			// Padding is required to prevent pixel edging at (0,0) vertical depending on output channels
			glyphMetrics.bearingY += outlineWidth + (signedDistanceField / 2);
			// The shadow drops downward only, so it adds height but never bearing.
			glyphMetrics.glyphHeight += (int) (dropShadowHeight + outlineWidth * 2.0f);
			glyphMetrics.glyphHeight += signedDistanceField;
			if (glyphMetrics.glyphHeight > maxHeightPixels) {
				glyphMetrics.glyphHeight = maxHeightPixels;
			}
			if (glyphMetrics.glyphHeight <= 0) {
				glyphMetrics.glyphHeight = 1;
			}

			// Calculate the texture dimensions
			if (packedAtlasTexture) {
				// Use the packed atlas mode
				glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth + 1, 1);
				glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight + 0, 1);
			} else {
				// Use the optimal alignment mode
				glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth, textureAlign);
				glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, textureAlign);
			}

			// Calculate the horizontal advance for this text
			float[] advanceWidth = new float[text.length()];
			int count = paint.getTextWidths(text, advanceWidth);
			glyphMetrics.advanceX = 0;
			for (int index = 0; index < count; index++) {
				glyphMetrics.advanceX += advanceWidth[index];
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Generates a bitmap on a canvas
	 * 
	 * @param width
	 *            Ignored; the size comes from the texture metrics
	 * @param height
	 *            Ignored; the size comes from the texture metrics
	 * @return The bitmap pixels
	 */
	public int[] render(int width, int height) {
		try {
			int widthPadding = signedDistanceField;
			int heightPadding = signedDistanceField;
			// Do not exceed the dimensions
			width = Math.max(1, glyphMetrics.textureWidth - widthPadding);
			height = Math.max(1, glyphMetrics.textureHeight - heightPadding);
			// Create a bitmap to render on
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			if (isRTL){
				// For RTL the outline offset is subtracted rather than added; the 0.5 shift is
				// kept in both branches.
				canvas.translate(-glyphMetrics.bearingX - outlineWidth - 0.5f,
						-glyphMetrics.renderYOffset + outlineWidth);
			} else {
				canvas.translate(-glyphMetrics.bearingX + outlineWidth - 0.5f,
						-glyphMetrics.renderYOffset + outlineWidth);
			}

			// Draw and stroke anti-aliased
			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setLinearText(true);
			paint.setTextScaleX(transformX);
			paint.setFakeBoldText(false);
			if (outlineWidth != 0f) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(outlineWidth * 2.0f);
				paint.setStrokeJoin(Paint.Join.ROUND);
				// The outline is drawn grey first, then filled over with the text colour.
				paint.setARGB(255, 127, 127, 127);
				layout.draw(canvas);
				// The style goes back to fill so the second draw fills glyph interiors.
				paint.setStyle(Paint.Style.FILL);
			}

			// Use the correct colour to draw this
			if (isBlackOnWhite) {
				paint.setARGB(255, 0, 0, 0);
			} else {
				paint.setARGB(255, 255, 255, 255);
			}

			// Render the content
			layout.draw(canvas);
			
			// Pixel manipulation
			int[] renderData = new int[width*height];
			// copyPixelsToBuffer needs width*height ints for ARGB_8888; the wrapped array receives
			// them directly.
			IntBuffer buffer = IntBuffer.wrap(renderData);
			bmp.copyPixelsToBuffer(buffer);

			// Dispose the bitmap and return
			bmp.recycle();
			// Returns null whenever any step throws, including bitmap allocation.
			return renderData;
		} catch (Exception e) {
		}
		return null;
	}

	static class TextMetrics {
		private static final int HEIGHT = 0;
		private static final int ASCENT = 1;
		private static final int DESCENT = 2;
		private static final int ADVANCEX = 3;
	}
}
