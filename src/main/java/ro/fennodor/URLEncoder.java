package ro.fennodor;

import java.io.UnsupportedEncodingException;

/** Java ME has no java.net: percent-encodes all but the unreserved characters of a URL. */
public class URLEncoder {

	public static String encode(String s, String encoding) throws UnsupportedEncodingException {
		byte[] bytes = s.getBytes(encoding);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
				out.append((char) b);
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return out.toString();
	}
}
