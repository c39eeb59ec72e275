/*
 * Decodes every character reference in one regex pass. Decimal and hex references become their
 * code point, and known names come from a fixed table. Unknown names and text without a closing
 * semicolon are left as written.
 */
package com.apps.foundry.tempo.component;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns HTML character references (&amp;amp;, &amp;quot;, &amp;#39;, &amp;#x27; ...) back into
 * characters. Tags are left as they are.
 */
public class HTMLDecoder {
	/**
	 * Group 1 is the reference without & and ;, so "&amp" with no semicolon is not matched.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	private static final HashMap<String, String> NAMED = new HashMap<String, String>();

	static {
		// Alternating name and value; the loop steps by two.
		String[] pairs = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ",
				"hellip", "\u2026", "ndash", "\u2013", "mdash", "\u2014", "lsquo", "\u2018", "rsquo", "\u2019",
				"ldquo", "\u201C", "rdquo", "\u201D", "copy", "\u00A9", "reg", "\u00AE", "deg", "\u00B0"};
		for (int i = 0; i < pairs.length; i += 2) {
			NAMED.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * @return the decoded text; null stays null, and unknown names are kept.
	 */
	public static String decode(String text) {
		if (text == null) {
			return null;
		}

		Matcher matcher = ENTITY.matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				// "&#x27;" parses 27 in base 16 to 0x27, an apostrophe. A number beyond int range,
				// or beyond the Unicode maximum, throws out of decode.
				value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			} else if (name.startsWith("#")) {
				value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			} else {
				// Names are case-sensitive, so "&AMP;" stays as it is.
				value = NAMED.containsKey(name) ? NAMED.get(name) : matcher.group();
			}
			// quoteReplacement keeps "$" and "\" in a value from being read as group references.
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}
}
