package com.valdarex.tempo.mine.cloud.scriptfileupload.utils;

/**
 * Emoji in uploaded text: characters outside the Basic Multilingual Plane (four bytes in UTF-8,
 * which a utf8 database column can't hold).
 */
public class EmojiFilter {

	public static boolean containsEmoji(String source) {
		return source != null && source.codePoints().anyMatch(Character::isSupplementaryCodePoint);
	}

	/** The text without its emoji. */
	public static String filterEmoji(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		source.codePoints().filter(c -> !Character.isSupplementaryCodePoint(c)).forEach(sb::appendCodePoint);
		return sb.toString();
	}
}
