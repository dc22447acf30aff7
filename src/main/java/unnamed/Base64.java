package unnamed;

/**
 * Base64 (RFC 4648, with padding) for binary data in the attributes of the line protocol, e.g. a
 * profile picture.
 */
public final class Base64 {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64() {
	}

	public static String encode(byte[] data) {
		// Every started group of 3 bytes makes 4 characters, so the buffer never grows: 5 bytes
		// give (5 + 2) / 3 * 4 = 8.
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			sb.append(ALPHABET.charAt(b0 >> 2));
			sb.append(ALPHABET.charAt(((b0 & 3) << 4) | (b1 >> 4)));
			sb.append(i + 1 < data.length ? ALPHABET.charAt(((b1 & 15) << 2) | (b2 >> 6)) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(b2 & 63) : '=');
		}
		return sb.toString();
	}

	/** The bytes of the text; characters outside the alphabet fail with IllegalArgumentException. */
	public static byte[] decode(String text) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '=') end--;
		// The trailing '=' are dropped first, and leftover bits under a whole byte are not
		// counted: "QUI=" keeps 3 characters, 3 * 6 / 8 = 2 bytes.
		byte[] out = new byte[end * 6 / 8];
		int bits = 0, value = 0, n = 0;
		for (int i = 0; i < end; i++) {
			int v = ALPHABET.indexOf(text.charAt(i));
			if (v < 0) throw new IllegalArgumentException("not base64: " + text.charAt(i));
			value = (value << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				// Only the low bits of value are read, so older bits shifted out of the int do no
				// harm.
				out[n++] = (byte) (value >> bits);
			}
		}
		return out;
	}
}
