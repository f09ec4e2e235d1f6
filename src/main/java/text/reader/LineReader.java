/*
 * Reads lines from a BufferedReader, either through readLine or, in manual mode, character by
 * character, splitting only on '\n'.
 */
package text.reader;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {

	private final BufferedReader reader;
	private final boolean manualMode;

	public LineReader(BufferedReader reader, boolean manualMode) {
		this.reader = reader;
		this.manualMode = manualMode;
	}

	private String readLineChars() throws IOException {
		final StringBuilder sb = new StringBuilder(1024);
		int ch;
		while (true) {
			ch = reader.read();
			if (ch <= -1 || ch == 10) {
				break;
			}
			sb.append((char) ch);
		}
		// Returns null only at end of stream with nothing read. A bare '\n' gives "", and '\r'
		// stays in the text.
		return (sb.length() > 0 || ch == 10) ? sb.toString() : null;
	}

	public String readLine() throws IOException {
		if (manualMode) {
			return readLineChars();
		}
		return reader.readLine();
	}

}
