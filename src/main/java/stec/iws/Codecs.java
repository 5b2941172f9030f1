package stec.iws;

/**
 * Encoders and decoders that the HTTP protocol needs.
 * Security decodes the credentials of the Basic authentication scheme with it.
 * */

public final class Codecs {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";


	/**
	 * Decodes Base64 encoded bytes (RFC 2045).
	 *
	 * @exception IllegalArgumentException if the data is not valid Base64
	 */
	public final static byte[] base64Decode(byte[] data) {

		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
		// instead of rejecting them.
		return java.util.Base64.getMimeDecoder().decode(data);
	}

}
