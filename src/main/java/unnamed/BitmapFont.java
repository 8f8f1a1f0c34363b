/*
 * Draws and measures text either with the small proportional system font (mode 1) or with glyphs
 * cut from a loaded bitmap (mode 2), and load switches to mode 2. The mode, glyph table and
 * spacing are static, so WordWrapper can measure bitmap lines the same way measure does. wrapText
 * splits text at newlines, then wraps each piece through the shared WordWrapper. A second copy of
 * the bitmap is recoloured pixel by pixel, and draw chooses between the two copies by comparing
 * currentColor with the colors array.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private Image image;
	private Image highlightImage;
	/**
	 * Indexed by character code minus 32, so a space is row 0; each row holds the glyph's x, y and
	 * width in the image.
	 */
	private static int[][] glyphTable;
	/**
	 * Static, so one load changes measuring and drawing for every instance.
	 */
	private static int mode = 1, spacing = 0;
	private int color, highlightColor, glyphHeight, wrapMode;
	public int currentColor;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public BitmapFont(LocalizedStrings ls) {
		// Passed to WordWrapper, where 1 breaks lines at whitespace and any other value cuts lines
		// by width alone.
		wrapMode = ls.language;
	}

	public final int getHeight() {
		switch (mode) {
		case 1:
			return font.getHeight();
		case 2:
			return glyphHeight;
		default:
			return -1;
		}
	}

	public final int measure(String text) {
		int w = 0;
		switch (mode) {
		case 1:
			return font.stringWidth(text);
		case 2:
			for (int i = 0; i < text.length(); i++) {
				try {
					// A character outside the table throws, and its system-font width is added
					// instead.
					w += glyphTable[text.charAt(i) - 32][2] + spacing;
				} catch (Exception e) {
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					w += font.charWidth(text.charAt(i)) + spacing;
				}
			}
			return w;
		default:
			return -1;
		}
	}

	public final void load(String imageName, int[][] table, int height, int normalColor, int highlight) throws IOException {
		image = Image.createImage(imageName);
		// A separate copy, so replaceColor can recolour it and leave the normal glyphs alone.
		highlightImage = Image.createImage(imageName);
		glyphTable = table;
		glyphHeight = height;
		mode = 2;
		color = normalColor;
		highlightColor = highlight;
		currentColor = color;
		colors[0] = color;
	}

	public final String[] wrapText(String text, int width) {
		Vector orig = new Vector();
		String remainder = text;
		// A newline that is the last character is dropped instead of making an empty line, so
		// "ab\ncd\n" gives the pieces "ab" and "cd".
		int splitIdx = text.indexOf('\n');
		while (splitIdx != -1) {
			if (splitIdx == remainder.length() - 1) {
				remainder = remainder.substring(0, splitIdx);
			} else {
				orig.addElement(remainder.substring(0, splitIdx));
				remainder = remainder.substring(splitIdx + 1);
			}
			splitIdx = remainder.indexOf('\n');
		}
		orig.addElement(remainder);
		String[][] wrapped = new String[orig.size()][];
		int totalLength = 0;
		for (int i = 0; i < orig.size(); i++) {
			wrapped[i] = wrapLine((String) orig.elementAt(i), width);
			totalLength += wrapped[i].length;
		}
		String[] fullyWrapped = new String[totalLength];
		int pos = 0;
		for (int i = 0; i < wrapped.length; i++) {
			System.arraycopy(wrapped[i], 0, fullyWrapped, pos, wrapped[i].length);
			pos += wrapped[i].length;
		}
		return fullyWrapped;
	}

	private String[] wrapLine(String text, int width) {
		WordWrapper ww = WordWrapper.getInstance();
		WordWrapper.setWrapMode(ww, wrapMode);
		Vector wrap = WordWrapper.wrapWith(ww, font, text, width);
		String[] result = new String[wrap.size()];
		// The wrapper reuses and clears its Vector on every call, so the lines are copied out
		// before the next wrap.
		wrap.copyInto(result);
		return result;
	}

	public final void draw(Graphics g, String text, int x, int y, int anchor) {
		if (mode == 1) {
			g.setFont(font);
			g.setColor(currentColor);
			g.drawString(text, x, y, anchor);
		} else if (mode == 2) {
			int cx = x, cy = y;
			int[] glyph;
			for (int i = 0; i < text.length(); i++) {
				try {
					glyph = glyphTable[text.charAt(i) - 32];
					if (text.charAt(i) == 32) {
						cx += glyph[2] + spacing;
					} else {
						// "(c)" is drawn with the last glyph of the table
						if (i <= text.length() - 3 && text.substring(i, i + 3).equals("(c)")) {
							glyph = glyphTable[glyphTable.length - 1];
							i += 2;
						}
						// Draws from highlightImage only when currentColor equals colors[1] and
						// differs from colors[0]; any other colour draws from image.
						if (!(currentColor == colors[0]) && (currentColor == colors[0] || currentColor == colors[1])) {
							if (currentColor == colors[1]) {
								g.drawRegion(highlightImage, glyph[0], glyph[1], glyph[2], glyphHeight, 0, cx, cy, anchor);
							}
						} else
							g.drawRegion(image, glyph[0], glyph[1], glyph[2], glyphHeight, 0, cx, cy, anchor);
						cx += glyph[2] + spacing;
					}
				} catch (Exception e) {
					// Characters the table cannot index are drawn one at a time with the current
					// Graphics font.
					g.setColor(currentColor);
					g.drawString(text.charAt(i) + "", cx, cy, anchor);
					cx += g.getFont().charWidth(text.charAt(i)) + spacing;
				}
			}
		}
	}

	private int[] colors = new int[2];

	public final synchronized void setNormalColor(int color) {
		if (this.color != color) {
			replaceColor(this.color, color);
			this.color = color;
		}
		// Set on every call, even when the colour is unchanged and no recolouring happens.
		colors[1] = color;
	}

	public final synchronized void setHighlightColor(int color) {
		if (this.highlightColor != color) {
			replaceColor(this.highlightColor, color);
			this.highlightColor = color;
		}
	}

	public final synchronized void replaceColor(int src, int rep) {
		int w = highlightImage.getWidth(), h = highlightImage.getHeight();
		int[] px = new int[w * h];
		int[] px2 = new int[w * h];
		highlightImage.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			// Only the RGB part is compared; the pixel keeps its own alpha byte and takes rep
			// under it.
			if ((px[i] & 0xFFFFFF) == src) {
				int a = (px[i] & 0xFF000000) >> 24;
				px2[i] = (a << 24) | rep;
			} else
				px2[i] = px[i];
			// Opaque white comes out fully transparent in the new image.
			if (px2[i] == -1)
				px2[i] = 0;
		}
		// Replaces the highlight copy, so each later replaceColor works on the already recoloured
		// pixels.
		highlightImage = Image.createRGBImage(px2, w, h, true);
	}
	public static final int getMode() {
		return mode;
	}
	
	public static final int[][] getGlyphTable() {
		return glyphTable;
	}
	public static final int getSpacing() {
		return spacing;
	}
}
