package com.valdarex.tempo.mine.cloud.io.readdatabank.utils;

/**
 * Emoji in uploaded text, as the script node's file upload filters them.
 */
public class EmojiFilter {

	public static boolean containsEmoji(String source) {
		return com.valdarex.tempo.mine.cloud.scriptfileupload.utils.EmojiFilter.containsEmoji(source);
	}

	public static String filterEmoji(String source) {
		return com.valdarex.tempo.mine.cloud.scriptfileupload.utils.EmojiFilter.filterEmoji(source);
	}
}
