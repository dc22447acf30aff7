package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The localised texts. Tables are UTF-8 resources under /lang/, one "key=value" per line (lines
 * that are empty or start with '#' are skipped): /lang/default first, then the table of the
 * language its key "AppLanguage" names (eng, spa or por) over it.
 */
public final class StringTable {
    /**
     * Shared by all callers. loadDefault clears it, and loadLanguage writes its keys over it.
     */
    private static final Hashtable texts = new Hashtable();
    /** Only used to reach the jar's resources. */
    private static final StringTable loader = new StringTable();

    private StringTable() {
    }

    /** The text of the key, or the key itself when the tables lack it. */
    public static String get(String key) {
        String value = (String)texts.get(key);
        // A missing text shows as its key and never as null.
        return value != null ? value : key;
    }

    /** The text of the key with "{0}", "{1}", ... replaced by args[0], args[1], ... */
    public static String format(String key, String[] args) {
        return formatText(get(key), args);
    }

    /** Replaces "{0}", "{1}", ... in the text by args[0], args[1], ... */
    public static String formatText(String text, String[] args) {
        if (text == null || args == null) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // A '{' with no '}' after it is copied as it is.
            int close = c == '{' ? text.indexOf('}', i) : -1;
            // At least one character must lie between the braces, so "{}" stays literal.
            if (close > i + 1) {
                int index = -1;
                try {
                    index = Integer.parseInt(text.substring(i + 1, close));
                } catch (NumberFormatException e) {
                }
                // "{x}", or "{5}" with two args, stays in the text; a null arg becomes empty. "a
                // {0} b {1}" with args x, y gives "a x b y".
                if (index >= 0 && index < args.length) {
                    out.append(args[index] != null ? args[index] : "");
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** Loads /lang/default, dropping what was loaded before. */
    public static void loadDefault() throws IOException {
        texts.clear();
        load("/lang/default");
    }

    /** Loads the table of the language named by "AppLanguage" over the current texts. */
    public static void loadLanguage() throws IOException {
        // Reads AppLanguage from the texts already loaded, so loadDefault must run first.
        load("/lang/" + get("AppLanguage"));
    }

    private static void load(String path) throws IOException {
        // getClass needs an instance; the path starts with '/', so it is taken from the jar root.
        InputStream in = loader.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    addLine(line.toString());
                    line.setLength(0);
                } else if (c != '\r' && c != 0xFEFF) {
                    line.append((char)c);
                }
            }
            // The last line has no '\n' when the file does not end with one.
            addLine(line.toString());
        } finally {
            in.close();
        }
    }

    private static void addLine(String line) {
        int eq = line.indexOf('=');
        // eq <= 0 skips lines without '=' and lines starting with it, whose key would be empty.
        // Only the first '=' splits the line, so a value may contain '='.
        if (eq <= 0 || line.charAt(0) == '#') {
            return;
        }
        // A later table replaces the texts of keys that an earlier one set.
        texts.put(line.substring(0, eq), line.substring(eq + 1));
    }
}
