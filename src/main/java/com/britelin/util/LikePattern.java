package com.britelin.util;

/**
 * An SQL LIKE pattern: '%' matches any run of characters, '_' any one character, and every other
 * character itself.
 */
public class LikePattern {
	final String p;

	/**
	 * The number of leading pattern characters that the common prefix of the bounds last given to
	 * canMatchBetween(lower, upper) already matches; matches(key) starts comparing there.
	 */
	public int matchedPrefix;

	public LikePattern(String pattern) {
		p = pattern;
	}

	/** Whether the key matches the pattern. */
	public boolean matches(String key) {
		// Matching starts at matchedPrefix, so the key must begin with the prefix the last bounds
		// shared. Otherwise leave it at 0.
		int si = matchedPrefix, pi = matchedPrefix, star = -1, mark = 0;
		while (si < key.length()) {
			// 0 stands for an exhausted pattern; the pi checks keep it from matching a key
			// character.
			char c = pi < p.length() ? p.charAt(pi) : 0;
			if (pi < p.length() && c != '%' && (c == '_' || c == key.charAt(si))) {
				si++;
				pi++;
			} else if (c == '%' && pi < p.length()) {
				star = pi++;
				mark = si;
			} else if (star >= 0) {
				pi = star + 1;
				si = ++mark;
			} else
				return false;
		}
		// '%' at the end of the pattern matches the empty rest of the key.
		while (pi < p.length() && p.charAt(pi) == '%')
			pi++;
		return pi == p.length();
	}

	/**
	 * Whether a key between lower and upper can match: false only when the common prefix of the
	 * two contradicts the pattern. Sets matchedPrefix to the number of pattern characters that
	 * prefix matches.
	 */
	public boolean canMatchBetween(String lower, String upper) {
		int n = 0;
		while (n < lower.length() && n < upper.length() && lower.charAt(n) == upper.charAt(n))
			n++;
		int i = 0;
		// i < n keeps lower.charAt(i) in range. For pattern "a" with bounds "abc" and "abd", n = 2
		// and i = 1, so the result is false.
		for (; i < n && i < p.length(); i++) {
			char c = p.charAt(i);
			// Past a '%', the shared prefix tells nothing more.
			if (c == '%')
				break;
			if (c != '_' && c != lower.charAt(i))
				return false;
		}
		matchedPrefix = i;
		// The pattern ended without '%' while every key here is longer: none can match.
		return !(i == p.length() && n > i);
	}
}
