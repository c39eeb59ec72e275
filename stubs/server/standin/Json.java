// Stand-in servers' JSON reader and writer (org.json is Android-only, so the stand-in servers for the
// news service, Twitter, Facebook Graph and the geocoder use this). Objects read as LinkedHashMap,
// arrays as ArrayList, whole numbers as Long, other numbers as Double.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		p.ws();
		Object v = p.value();
		p.ws();
		if (p.i != text.length())
			throw p.error("trailing text");
		return v;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private char next() {
		if (i >= s.length())
			throw error("unexpected end");
		return s.charAt(i++);
	}

	private void expect(char c) {
		ws();
		if (next() != c)
			throw error("expected '" + c + "'");
	}

	private Object value() {
		ws();
		if (i >= s.length())
			throw error("unexpected end");
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<>();
			ws();
			if (i < s.length() && s.charAt(i) == '}') {
				i++;
				return m;
			}
			while (true) {
				ws();
				if (i >= s.length() || s.charAt(i) != '"')
					throw error("expected key");
				i++;
				String k = string();
				expect(':');
				m.put(k, value());
				ws();
				char d = next();
				if (d == '}')
					return m;
				if (d != ',')
					throw error("expected ',' or '}'");
			}
		}
		if (c == '[') {
			i++;
			List<Object> l = new ArrayList<>();
			ws();
			if (i < s.length() && s.charAt(i) == ']') {
				i++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				char d = next();
				if (d == ']')
					return l;
				if (d != ',')
					throw error("expected ',' or ']'");
			}
		}
		if (c == '"') {
			i++;
			return string();
		}
		if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", i)) {
			i += 4;
			return null;
		}
		int start = i;
		// Any run of these characters is read as a number if Long or Double accepts it, so forms
		// the JSON grammar forbids are taken: "+5" and "1." become the Double 5.0 and 1.0, and
		// "007" becomes the Long 7. Nineteen or more digits become a Double.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String num = s.substring(start, i);
		if (num.isEmpty())
			throw error("unexpected '" + c + "'");
		try {
			if (num.matches("-?\\d{1,18}"))
				return Long.valueOf(num);
			return Double.valueOf(num);
		} catch (NumberFormatException e) {
			throw error("bad number " + num);
		}
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"')
				return b.toString();
			// Raw control characters inside a string are taken as they stand, though the JSON
			// grammar requires them to be escaped.
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = next();
			switch (e) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u':
				if (i + 4 > s.length())
					throw error("bad \\u escape");
				try {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				} catch (NumberFormatException x) {
					throw error("bad \\u escape");
				}
				i += 4;
				break;
			// An escape the JSON grammar does not define is not rejected here: "\q" simply gives
			// the bare character q.
			default: b.append(e); // \" \\ \/
			}
		}
	}

	/** Writes a value made of maps, collections, strings, numbers, booleans and null. Non-ASCII is escaped. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first)
					b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// NaN and the infinities have no JSON form, so they are written as null rather than
			// refused.
			b.append(Double.isFinite(d) ? Double.toString(d) : "null");
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c == '\n')
				b.append("\\n");
			else if (c == '\r')
				b.append("\\r");
			else if (c == '\t')
				b.append("\\t");
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}
}
