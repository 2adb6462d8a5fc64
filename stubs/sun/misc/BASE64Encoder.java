/*
 * Stand-in for the JDK 8 internal sun.misc.BASE64Encoder, which no JDK here has.
 * Only the member that SubmitPackageAction calls; it hands on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
	/**
	 * Unlike the JDK encoder, no line breaks every 76 characters.
	 */
	public String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
