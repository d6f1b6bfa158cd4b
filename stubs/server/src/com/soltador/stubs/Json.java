// Stand-in for a JSON library on the stand-in server's side (org.json is not on its class path): reads and writes maps, lists, strings, numbers.
package com.soltador.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into LinkedHashMap, ArrayList, String, Double, Boolean and null, and writes
 * such values back. Unlike standard JSON, every number is read back as a Double, and an escape
 * such as \n gives the letter n rather than a newline.
 */
class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		return new Json(text).value();
	}

	/** A map from alternating keys and values, in order. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	private char next() {
		while (Character.isWhitespace(s.charAt(i))) i++;
		return s.charAt(i);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			while (next() != '}') {
				String k = (String) value();
				next();
				i++; // ':'
				m.put(k, value());
				if (next() == ',') i++;
			}
			i++;
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			while (next() != ']') {
				l.add(value());
				if (next() == ',') i++;
			}
			i++;
			return l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i++; (c = s.charAt(i++)) != '"';) {
				b.append(c == '\\' ? s.charAt(i++) : c); // only \" and \\ are read
			}
			return b.toString();
		}
		int start = i;
		while (i < s.length() && ",]} \n\r\t".indexOf(s.charAt(i)) < 0) i++;
		String w = s.substring(start, i);
		if (w.equals("null")) return null;
		if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
		return Double.valueOf(w);
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object e : (List<?>) o) {
				b.append(sep);
				write(b, e);
				sep = ",";
			}
			b.append(']');
		} else {
			b.append(o);
		}
	}
}
