/*
 * Encodes bytes as standard padded Base64 with no line breaks.
 */
package com.apps.foundry.tempo.component;

/**
 * Base64 text of binary data, for uploads.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
