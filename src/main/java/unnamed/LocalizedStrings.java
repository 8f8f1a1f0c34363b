/*
 * Loads a key=value string table for one language from a UTF-8 resource and looks strings up by
 * key. The language number given at construction picks the file prefix in loadStrings, which must
 * run before translate finds anything. Each call clears the table first, so only the most recently
 * loaded file is kept. translate falls back to the key itself, so an unloaded or missing entry
 * shows its id.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class LocalizedStrings {

    public int language;
    /**
     * Maps each key to its translated text; filled only by loadStrings.
     */
    private final Hashtable strings;

    public LocalizedStrings(int lang) {
        strings = new Hashtable();
        language = lang;
    }

    public final void loadStrings(String fileName) throws IOException {
    	strings.clear();

        // Prefix used when the language number matches none of the cases below.
        String lang = "en";

        switch (language) {
            case 15:
                lang = "da";
                break;

            case 5:
                lang = "deau";
                break;

            case 10:
                lang = "de";
                break;

            case 11:
                lang = "nl";
                break;

            case 1:
                lang = "en";
                break;

            case 14:
                lang = "enuk";
                break;

            case 16:
                lang = "es";
                break;

            case 6:
                lang = "fi";
                break;

            case 12:
                lang = "fr";
                break;

            case 9:
                lang = "jp";
                break;

            case 13:
                lang = "kr";
                break;

            case 4:
                lang = "pl";
                break;

            case 7:
                lang = "sv";
                break;

            case 2:
                lang = "zhtw";
                break;

            case 3:
                lang = "zhhk";
                break;

            case 8:
                lang = "zhcn";
                break;
        }

        // For example, language 10 and fileName "menu" give "/demenu.txt".
        String localeFileName = "/" + lang + fileName + ".txt";

        final String ENCODING = "UTF-8";

        InputStreamReader fis = null;

        try {
            fis = new InputStreamReader(this.getClass().getResourceAsStream(
                    localeFileName), ENCODING);
        } catch (UnsupportedEncodingException e) {
            System.err.println(e);
        }
        // A single line has to fit in 8192 chars. Any leftover after a line is carried in tmp from
        // offset, each read appends to it, and the loop goes on until the input and the leftover
        // are both used up.
        char[] tmp = new char[8192];
        char[] tmp2= new char[tmp.length];
        int offset = 0;
        boolean bom = true;
        // The loop goes on after the last read while leftover chars remain, so the final line is
        // parsed even without a line end. The update resets len so that a stale count is never
        // reused.
        for (int len = -1; (len = fis.read(tmp, offset, tmp.length - offset)) > 0 || offset > 0; len = -1) {
        	if (len < 0) {
                len = 0;
            }
        	int size = len + offset;
        	int i;
            int eolPos = -1;
            for (i = 0; i < size; i++) {
            	if ((tmp[i] == '\n') || (tmp[i] == '\r')) {
                    eolPos = i;
                    break;
                }
            }
            if (eolPos == -1) {
                // A full buffer with no line end cannot be split, so the line is refused.
                if (i >= tmp.length) {
                	throw new RuntimeException(
                			"line too long for buffer size " +
                            tmp.length);
                }
                // No line end was found, so more input is read before parsing. At the end of the
                // input the last line is taken as it is.
                if (i >= size && len > 0) {
                    offset += len;
                    continue;
                }
                // At the end of input the leftover gets a line end; size stayed below tmp.length,
                // so this write fits.
                tmp[size++] = '\n';
                eolPos = i;
            }
            
            // Skips line ends left at the front, such as the LF of a CRLF pair; a line made only
            // of them yields an empty string, which is ignored below.
            int k = 0;
            while (k < eolPos) {
            	if ((tmp[k] == '\n') || (tmp[k] == '\r')){
            		k++;
            	} else {
            		break;
            	}
            }
            String str = new String(tmp, k, eolPos - k);
            // Only the first line is checked for a UTF-8 byte order mark. Re-encoding its first
            // char gives EF BB BF, and dropping those three bytes removes the mark.
            if (bom) {
            	bom = false;
            	if (str.length() >= 3) {
            		byte[] bomByte = str.substring(0, 3).getBytes(ENCODING);            	
            		if( bomByte[0] == (byte)0xef
            			&& bomByte[1] == (byte)0xbb        			
            			&& bomByte[2] == (byte)0xbf ) {
            			bomByte = str.getBytes(ENCODING);
            			str = new String(bomByte, 3, bomByte.length - 3, ENCODING);        			
            		}
            	}
            }
            
            if (str.length() > 0) {
                // Splits at the first '=', so a value may itself contain '='. A later duplicate
                // key overwrites the earlier one, and neither side is trimmed.
                int eqPos = str.indexOf('=');
                if (eqPos < 0) {
                    throw new RuntimeException(
                            "line must be the format XX=YY");
                }
                strings.put(str.substring(0, eqPos), str.substring(eqPos + 1));
            }
            // Moves what follows the line end to the front. With size 10 and eolPos 4, five chars
            // move and the next read appends after them.
            int newLen = size - (eolPos + 1);
            System.arraycopy(tmp, eolPos + 1, tmp2, 0, newLen);            
            System.arraycopy(tmp2, 0, tmp, 0, newLen);  
            offset=newLen;            
        }
        fis.close();
    }

    /**
     * Returns the loaded text for id, or id itself when there is no entry, for example before any
     * load.
     */
    public final String translate(final String id) {
        String value = (String) strings.get(id);
        if (value == null) {
            return id;
        } else {
            return value;
        }
    }
}
