package com.hp.nis.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Passwords in deployed files arrive as Base64 of their UTF-8 text.
 */
public class TextEncoder {
	public static String decryptString(String text) {
		// Only Base64 decoding. Text that is not Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
