package ro.fennodor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Util {

	public static int sgn(double value) {
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	/** Reads one line, without its line end; null at the end of the stream. */
	public static String readLine(InputStream is) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = is.read()) != -1 && c != '\n') {
			if (c != '\r') line.append((char) c);
		}
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

	/** Splits a line on spaces, leaving out empty tokens. */
	public static String[] tokenize(String line) {
		Vector tokens = new Vector();
		int start = 0;
		while (start <= line.length()) {
			int end = line.indexOf(' ', start);
			if (end == -1) end = line.length();
			if (end > start) tokens.addElement(line.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}
}
