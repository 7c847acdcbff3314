package de.cm.osm2po.reflection;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes values as JSON. Objects are written through the getters that Reflector finds, in their
 * order; a null value is left out where its getter says serializeNull=false.
 */
public final class JsonBuilder {

	private JsonBuilder() {
	}

	/**
	 * @return {"key":value}
	 */
	public static String build(Object value, String key) {
		StringBuilder sb = new StringBuilder(256).append('{');
		appendString(sb, key);
		return append(sb.append(':'), value).append('}').toString();
	}

	public static String build(Object value) {
		return append(new StringBuilder(256), value).toString();
	}

	private static StringBuilder append(StringBuilder sb, Object value) {
		if (null == value) {
			sb.append("null");
		} else if (value instanceof CharSequence || value instanceof Character || value instanceof Enum) {
			appendString(sb, value.toString());
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value.getClass().isArray()) {
			sb.append('[');
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				append(i > 0 ? sb.append(',') : sb, Array.get(value, i));
			}
			sb.append(']');
		} else if (value instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) value) {
				append(first ? sb : sb.append(','), o);
				first = false;
			}
			sb.append(']');
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				appendString(first ? sb : sb.append(','), String.valueOf(e.getKey()));
				append(sb.append(':'), e.getValue());
				first = false;
			}
			sb.append('}');
		} else {
			sb.append('{');
			boolean first = true;
			Iterator<Reflector.Getter> getters = Reflector.getGetters(value.getClass(), 0L);
			while (getters.hasNext()) {
				Reflector.Getter getter = getters.next();
				Object v;
				try {
					v = getter.getValue(value);
				} catch (Exception e) {
					throw new RuntimeException("Cannot read " + getter.name + " of " + value.getClass().getName(), e);
				}
				if (null == v && !getter.nullable) {
					continue;
				}
				appendString(first ? sb : sb.append(','), getter.name);
				append(sb.append(':'), v);
				first = false;
			}
			sb.append('}');
		}
		return sb;
	}

	private static void appendString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
