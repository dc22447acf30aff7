/*
 * Unit checks on RepaintRegion's split, join and bounding-box growth, and on StringTable lookup
 * and placeholder formatting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The string rules the toolkit rests on: split/join and the string tables. */
public class TextRulesTest {
    @Test
    public void splitKeepsEmptyPartsAndJoinRestoresThem() {
        // The empty part between ";;" is kept, so join restores the exact string.
        String[] parts = RepaintRegion.split("host:80;;b", ';');
        assertArrayEquals(new String[] {"host:80", "", "b"}, parts);
        assertArrayEquals(new String[] {"x"}, RepaintRegion.split("x", ':'));
        assertEquals("host:80;;b", RepaintRegion.join(parts, ';'));
    }

    @Test
    public void regionGrowsToCoverEveryArea() {
        // A zero-sized area counts for nothing: after (10,20,5,5) and (0,30,2,2), the region spans
        // x 0 to 15 and y 20 to 32, ignoring its 0,0 start. The later (3,3,0,9) with width 0
        // leaves it unchanged.
        RepaintRegion r = new RepaintRegion(0, 0, 0, 0);
        r.add(10, 20, 5, 5);
        r.add(0, 30, 2, 2);
        assertEquals(0, r.x);
        assertEquals(20, r.y);
        assertEquals(15, r.width);
        assertEquals(12, r.height);
        r.add(3, 3, 0, 9);
        assertEquals(0, r.x);
        assertEquals(20, r.y);
    }

    @Test
    public void tablesLoadTheLanguageAndFormatFillsPlaceholders() throws Exception {
        StringTable.loadDefault();
        StringTable.loadLanguage();
        assertEquals("eng", StringTable.get("AppLanguage"));
        // An unknown key comes back as itself.
        assertEquals("NoSuchKey", StringTable.get("NoSuchKey"));
        // A placeholder with no matching argument, here {5}, is left as written.
        assertEquals("a 1 b 2 {5}", StringTable.formatText("a {0} b {1} {5}", new String[] {"1", "2"}));
        String sent = StringTable.format("SpacesFileSent", new String[] {"id7"});
        assertEquals(StringTable.get("SpacesFileSent").replace("{0}", "id7"), sent);
    }
}
