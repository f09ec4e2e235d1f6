/*
 * Pins StringUtils, ObjectUtils and LineReader with fixed inputs and expected outputs, covering
 * the null handling, the width limit and both line-splitting modes.
 */
package util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

import text.reader.LineReader;

/** The text helpers that nothing calls yet. */
public class StringUtilsTest {

    @Test
    public void abbreviatesFromStartAndFromOffset() {
        // Width 10 with the "..." marker keeps 7 characters, so "abcdefg" plus "..." gives exactly
        // 10.
        assertEquals("abcdefg...", StringUtils.abbreviate("abcdefghijklmno", 10));
        assertEquals("short", StringUtils.abbreviate("short", 10));
        // A one-character marker at width 4 keeps 3 characters.
        assertEquals("abc~", StringUtils.abbreviateWithMarker("abcdefg", "~", 4));
        // An offset near the end keeps the last 7 characters after a leading marker: 15 characters
        // minus 7 starts at "i".
        assertEquals("...ijklmno", StringUtils.abbreviateWithOffset("abcdefghijklmno", "...", 12, 10));
        // Offset 5 keeps "fghi" (from index 5) between two markers: 3 + 4 + 3 = 10.
        assertEquals("...fghi...", StringUtils.abbreviateWithOffset("abcdefghijklmno", "...", 5, 10));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesWidthBelowMarkerPlusOne() {
        // Width 3 with the three-character marker leaves no room for any text, so it throws.
        StringUtils.abbreviate("abcdefg", 3);
    }

    @Test
    public void nullDefaults() {
        assertEquals("", StringUtils.emptyIfNull(null));
        assertEquals("x", StringUtils.defaultIfNull(null, "x"));
        // firstNonNull returns its first non-null argument, here the first one.
        assertEquals("y", ObjectUtils.firstNonNull("y", "x"));
        assertEquals("x", ObjectUtils.firstNonNull(null, "x"));
        assertNull(StringUtils.abbreviate(null, 10));
        // isBlank is true both for null and for whitespace only.
        assertTrue(StringUtils.isBlank(null) && StringUtils.isBlank(" "));
    }

    @Test
    public void lineReaderInBothModes() throws Exception {
        // With false, "\r\n" ends a line and both characters are dropped.
        LineReader plain = new LineReader(new BufferedReader(new StringReader("one\r\ntwo")), false);
        assertEquals("one", plain.readLine());
        assertEquals("two", plain.readLine());
        assertNull(plain.readLine());
        // manual mode splits on '\n' only, keeping '\r'
        LineReader manual = new LineReader(new BufferedReader(new StringReader("one\r\ntwo")), true);
        assertEquals("one\r", manual.readLine());
        assertEquals("two", manual.readLine());
        assertNull(manual.readLine());
        // an empty line reads as "", not as the end of the stream
        LineReader gap = new LineReader(new BufferedReader(new StringReader("one\n\ntwo")), true);
        assertEquals("one", gap.readLine());
        assertEquals("", gap.readLine());
        assertEquals("two", gap.readLine());
        assertNull(gap.readLine());
    }
}
