import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The entries of one text file, one entry a line, numbered from 0.
 */
public final class TextTable {

    private Vector entries = new Vector();

    /**
     * Reads the whole stream as UTF-8 text in place of what the table held before. Lines end with
     * \n or \r\n. The first argument and the two numbers that the callers pass take no part in
     * reading plain text.
     */
    public void load(Object ignored, InputStream in, int ignoredA, int ignoredB) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;

        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }

        String text = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;

        entries.removeAllElements();

        // A line end at the very end of the text opens no further entry.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }

            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            entries.addElement(line);
            start = end + 1;
        }
    }

    /**
     * Returns entry i, or null past the last one.
     */
    public String get(int i) {
        if (i >= entries.size()) {
            return null;
        }

        return (String) entries.elementAt(i);
    }
}
