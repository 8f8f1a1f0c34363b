/*
 * Carries a tag, a byte payload and a list of string arguments between screens. The payload is
 * read as newline-separated lines through a read cursor (readLine, readInt, rewind), and the
 * arguments are read through an index cursor (getCurrent, next). toString flattens tag, arguments
 * and payload into one line with join, then encode escapes the newlines and spaces.
 */
package unnamed;

public final class Message {

    public final String tag;
    private final byte[] data;
    private final String[] args;

    private static char lineSeparator = '\n';

    private static String newlineEscape = "%a";
    private static String space = " ";
    private static String encodedSpace = "%20";

    /**
     * Byte position in data of the next line to read; equals data.length once every line is read.
     */
    private int readOffset = 0;

    /**
     * Argument position used by getCurrent and advanced by next.
     */
    private int index = 0;

    /**
     * Makes a message with only a tag: an empty payload and a single empty argument.
     */
    public static final Message create(String tag) {
        return new Message(2, tag, null, null);
    }

    public Message(int messageId, String messageTag, byte[] data,
            String[] messageArgs) {
        // Nulls are replaced so later reads never meet null; a null args array becomes one empty
        // string.
        tag = messageTag != null ? messageTag : "";
        this.data = data != null ? data : new byte[0];
        if (messageArgs == null) {
            args = new String[1];
            args[0] = "";
        } else {
            args = new String[messageArgs.length];
            for (int i = 0; i < args.length; i++) {
                if (messageArgs[i] != null)
                    args[i] = messageArgs[i];
                else
                    args[i] = "";
            }
        }
    }

    public final String getCurrent() {
        return get(index);
    }

    public final String get(int i) {
        try {
            return args[i];
        } catch (Exception e) {
            return args[args.length - 1];
        }
    }

    public final void next() {
        index++;
    }

    public final int size() {
        return args.length;
    }

    /**
     * Reads line from data
     * 
     * @return line from stream
     */
    public final byte[] readLine() {
        // Null is returned only when the cursor is at the end; empty data gives null at once.
        if (readOffset == data.length) {
            return null;
        }

        for (int i = readOffset; i < data.length; i++) {
            if (data[i] == lineSeparator) {
                byte[] ret = new byte[i - readOffset];
                System.arraycopy(data, readOffset, ret, 0, i - readOffset);
                readOffset = i + 1;
                return ret;
            }
        }

        // The last segment has no separator and is returned whole; for data "15\n3" the calls give
        // "15", then "3", then null.
        byte[] ret = new byte[data.length - readOffset];
        System.arraycopy(data, readOffset, ret, 0, data.length - readOffset);

        readOffset = data.length;

        return ret;
    }

    public final void rewind() {
        readOffset = 0;
    }

    /**
     * @return the lineSeparator
     */
    public static final char getLineSeparator() {
        return lineSeparator;
    }

    /**
     * Needs at least one element. {"ab","c"} gives size 2+1+1 = 4 and bytes "ab\nc", with no
     * separator after the last part.
     */
    public static final byte[] join(byte[][] data) {
        int size = 0;
        int offset = 0;
        for (int i = 0; i < data.length - 1; i++) {
            size += data[i].length + 1;
        }
        size += data[data.length - 1].length;
        byte[] ret = new byte[size];
        for (int i = 0; i < data.length - 1; i++) {
            System.arraycopy(data[i], 0, ret, offset, data[i].length);
            offset += data[i].length;
            ret[offset] = (byte) lineSeparator;
            offset++;
        }
        System.arraycopy(data[data.length - 1], 0, ret, offset,
                data[data.length - 1].length);

        return ret;
    }

    /**
     * Reads line from data and parses to int value
     * 
     * @return int from stream
     */
    public final int readInt() {
        // Parses the next line as a decimal int, so it must be called only while a line remains.
        return Integer.parseInt(new String(readLine()));
    }

    public final String toString() {
        String ret;

        try {
            // The layout is tag, arg count, each arg, payload length, payload: size()+4 slots. The
            // payload is stored before its length is taken from it. For tag "T", args {"x"} and
            // data "ab", the joined text "T\n1\nx\n2\nab" encodes to "T%a1%ax%a2%aab".
            byte[][] header = new byte[2 + size() + 2][0];
            header[0] = tag.getBytes();
            header[1] = String.valueOf(size()).getBytes();
            for (int i = 0; i < size(); i++) {
                header[i + 2] = get(i).getBytes();
            }
            String dataStr;

            dataStr = new String(data);

            header[3 + size()] = dataStr.getBytes();
            header[size() + 2] = String.valueOf(header[size() + 3].length).getBytes();
            byte[] enc = join(header);
            ret = encode(new String(enc));
        } catch (Exception ex) {
            ret = null;
        }

        return ret;
    }

    public static final String encode(String line) {
        // Newlines are escaped before spaces.
        return replace(replace(line, String.valueOf(lineSeparator), newlineEscape), space, encodedSpace);
    }

    public final static String replace(String source, String toBeReplaced, String replacement) {

        StringBuffer sb = new StringBuffer();
        int start = 0;
        int n = 0;
        int index;
        // Replaces non-overlapping matches from left to right; n caps the loop at source.length()
        // rounds.
        while (n < source.length() && (index = source.indexOf(toBeReplaced, start)) != -1) {
            sb.append(source.substring(start, index));
            sb.append(replacement);

            start = index + toBeReplaced.length();
            n++;
        }
        sb.append(source.substring(start, source.length()));
        String result = sb.toString();
        sb.setLength(0);

        return result;
    }
}
