/*
 * Null-tolerant string helpers; both abbreviate variants delegate to abbreviateWithOffset with
 * offset 0.
 */
package util.text;

public class StringUtils {

	/** 
	 * Abbreviates a String using "..." as the marker.  
	 */
	public static String abbreviate(final String str, final int maxWidth) {
		return abbreviateWithOffset(str, "...", 0, maxWidth);
	}

	/** 
	 * Abbreviates a String using the given marker.  
	 */
	public static String abbreviateWithMarker(final String str, final String marker, final int maxWidth) {
		return abbreviateWithOffset(str, marker, 0, maxWidth);
	}

	/** 
	 * Abbreviates a String using the given marker, starting from the given offset.  
	 */
	public static String abbreviateWithOffset(final String str, final String marker, int offset, final int maxWidth) {
		// A null or empty marker disables abbreviation, so str comes back unchanged whatever its
		// length.
		if (isEmpty(str) || isEmpty(marker)) {
			return str;
		}
		final int abbrevMarkerLength = marker.length();
		final int minAbbrevWidth = abbrevMarkerLength + 1;
		final int minAbbrevWithOffset = abbrevMarkerLength + abbrevMarkerLength + 1;
		if (maxWidth < minAbbrevWidth) {
			throw new IllegalArgumentException(String.format(
					"Minimum abbreviation width is %d", minAbbrevWidth));
		}
		if (str.length() <= maxWidth) {
			return str;
		}
		if (offset > str.length()) {
			offset = str.length();
		}
		final int strLength = str.length();
		final int entryLength = strLength - offset;
		final int usableLength = maxWidth - abbrevMarkerLength;
		// When too few characters remain after offset, offset is pulled back so the tail fills the
		// space. For "abcdefghijklmno" with offset 10, maxWidth 10 and "...", offset becomes 8 and
		// the result is "...ijklmno".
		if ((entryLength) < (usableLength)) {
			offset = str.length() - usableLength;
		}
		// A small offset means plain truncation: abbreviate("abcdefghij", 6) gives "abc...".
		if (offset <= minAbbrevWidth) {
			return str.substring(0, usableLength) + marker;
		}
		if (maxWidth < minAbbrevWithOffset) {
			throw new IllegalArgumentException(String.format(
					"Minimum abbreviation width with offset is %d", minAbbrevWithOffset));
		}
		// If text remains past the window, both ends are marked: offset 5 on the 15-character
		// string above gives "..." plus "fghi...".
		int newLength = maxWidth + offset - abbrevMarkerLength;
		if (newLength < str.length()) {
			return marker + abbreviateWithMarker(str.substring(offset), marker, usableLength);
		}
		return marker + str.substring(str.length() - usableLength);
	}

	public static String emptyIfNull(final String str) {
		return defaultIfNull(str, "");
	}

	public static String defaultIfNull(final String str, final String defaultValue) {
		return str == null ? defaultValue : str;
	}

	public static boolean isEmpty(final CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * Whitespace is judged by Character.isWhitespace, so null, empty and all-whitespace sequences
	 * all count as blank.
	 */
	public static boolean isBlank(final CharSequence cs) {
		if (cs == null) {
			return true;
		}
		final int strLen = cs.length();
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
