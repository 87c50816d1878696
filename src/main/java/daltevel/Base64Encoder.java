package daltevel;

/**
 * Stand-in: its only caller reveals the app's hidden strings, which stay hidden here, so decoding
 * always fails and the caller's existing catch handles it.
 */
public class Base64Encoder {
	public static byte[] decode(String s) throws Base64DecoderException {
		throw new Base64DecoderException("decoding is not available");
	}
}
