/*
 * Splits one line of text into pieces no wider than a given width. It measures with the system
 * font or, when BitmapFont is in bitmap mode, with BitmapFont's static glyph table. A single
 * shared instance holds the text, the cursor and the result Vector, so each wrap overwrites the
 * previous result. wrapLine asks nextBreak for the end of each piece until it gets -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class WordWrapper {
   private String text;
   private Font font;
   private int maxWidth;
   private int pos;
   private int lineStart;
   private int lineEnd;
   private int wrapMode;
   private Vector lines = new Vector();
   private static final WordWrapper instance = new WordWrapper();
   
   private static WordWrapper getSharedInstance() {
      return instance;
   }

   private WordWrapper() {
   }

   private final Vector wrapLine(Font font, String text, int maxWidth) {
      this.font = font;
      this.text = text;
      this.maxWidth = maxWidth;
      // The Vector is returned to the caller and reused, so earlier results are cleared here.
      this.lines.removeAllElements();
      this.pos = 0;
      this.lineStart = 0;
      this.lineEnd = 0;
      this.lineEnd = this.nextBreak();

      while(this.lineEnd != -1) {
         this.lines.addElement(text.substring(this.lineStart, this.lineEnd));
         this.lineStart = this.lineEnd;
         this.lineEnd = this.nextBreak();
      }

      return this.lines;
   }

   private final int nextBreak() {
      int nextSpace = this.pos;
      int textLength = this.text.length();
      // Returning -1 ends wrapLine's loop once the text is used up.
      if (this.pos >= textLength) return -1; 
      int beginPos = this.pos;
      do {
         // With wrapMode 1, only whitespace or the end of the text is a break candidate; in any
         // other mode only the end of the text is, so lines are cut by width alone.
         if ((nextSpace >= textLength || this.text.charAt(nextSpace) <= ' ' || wrapMode != 1) && (nextSpace >= textLength || wrapMode == 1)) {
            int lineWidth = 0;
            if(BitmapFont.getMode() == 1)
            	lineWidth = this.font.stringWidth(this.text.substring(beginPos, nextSpace));
            else if(BitmapFont.getMode() == 2) 
            	lineWidth = measure(this.text.substring(beginPos, nextSpace));
            // When the piece is already too wide at its first candidate, it is cut back one
            // character at a time until it fits.
            if (this.pos == beginPos && lineWidth > this.maxWidth) {
               do {
            	   if(BitmapFont.getMode() == 1)
                	   lineWidth = this.font.stringWidth(this.text.substring(beginPos, --nextSpace));
                   else if(BitmapFont.getMode() == 2) 
                	lineWidth = measure(this.text.substring(beginPos, --nextSpace));
               } while(lineWidth > this.maxWidth);

               this.pos = nextSpace;
               break;
            }

            // pos keeps the last candidate that still fits, which becomes the break once a later
            // candidate overflows.
            if (lineWidth <= this.maxWidth) {
               this.pos = nextSpace;
            }

            // Newlines force a break.
            if (lineWidth > this.maxWidth || nextSpace >= textLength || this.text.charAt(nextSpace) == '\n') {
               break;
            }
         }

         ++nextSpace;
      } while(true);

      // Stepping one past pos keeps the space after a word on its own line: with "aa bb" and room
      // only for "aa", the pieces are "aa " and "bb".
      return this.pos >= textLength ? this.pos : ++this.pos;
   }
   
   private final int measure(String text) {
		int w = 0;
			for (int i = 0; i < text.length(); i++) {
				try {
					// Same sum as BitmapFont.measure in bitmap mode, falling back to this wrap's
					// font for characters outside the table.
					w += BitmapFont.getGlyphTable()[text.charAt(i) - 32][2] + BitmapFont.getSpacing();
				} catch (Exception e) {
					w += font.charWidth(text.charAt(i)) + BitmapFont.getSpacing();
				}
			}
			return w;
		}

   public static final WordWrapper getInstance() {
      return getSharedInstance();
   }

   public static final void setWrapMode(WordWrapper wrapper, int mode) {
      wrapper.wrapMode = mode;
   }

   public static final Vector wrapWith(WordWrapper wrapper, Font font, String text, int maxWidth) {
      return wrapper.wrapLine(font, text, maxWidth);
   }
}
