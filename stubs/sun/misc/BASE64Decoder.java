/*
 * Stand-in for the JDK 8 internal sun.misc.BASE64Decoder, which no JDK here has.
 * Only the member that SubmitPackageAction calls; it hands on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Decoder {
	/**
	 * Declares no IOException, unlike the JDK decoder; bad input throws IllegalArgumentException.
	 */
	public byte[] decodeBuffer(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
