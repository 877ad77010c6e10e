/*
 * Pretty-prints JSON for logs in a single pass over the characters, without parsing. A quote
 * toggles a string flag, and outside strings braces and brackets open or close an indent level of
 * four spaces while commas start a new line. Invalid JSON is still formatted rather than rejected.
 */
package com.selvono.utils;

/**
 * 把日志中的 JSON 缩进换行显示（字符串内的内容不处理，括号外的文字原样保留）
 */
public class JsonFormatUtil {

	public static String formatJson(String json) {
		if (json == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int indent = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			// A quote with a backslash before it does not toggle the flag, so escaped quotes stay
			// inside the string.
			if (c == '"' && (i == 0 || json.charAt(i - 1) != '\\')) {
				inString = !inString;
			}
			if (inString) {
				sb.append(c);
				continue;
			}
			// For example, {"a":[1,2]} becomes the lines "{", four spaces plus "a":[, eight spaces
			// plus 1 and a comma, eight spaces plus 2, four spaces plus "]", and "}".
			switch (c) {
			case '{':
			case '[':
				sb.append(c).append('\n');
				indent(sb, ++indent);
				break;
			case '}':
			case ']':
				// Clamped at zero so that an unmatched closing bracket cannot make the indent
				// negative.
				indent = Math.max(0, indent - 1);
				sb.append('\n');
				indent(sb, indent);
				sb.append(c);
				break;
			case ',':
				sb.append(c);
				// A comma outside every bracket stays on its line, so text around the JSON is not
				// broken up.
				if (indent > 0) {
					sb.append('\n');
					indent(sb, indent);
				}
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void indent(StringBuilder sb, int n) {
		for (int i = 0; i < n; i++) {
			sb.append("    ");
		}
	}
}
