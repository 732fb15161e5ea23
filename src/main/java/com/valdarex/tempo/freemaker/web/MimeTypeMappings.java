package com.valdarex.tempo.freemaker.web;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * Content type of a static file by its extension (e.g. "js", "css", "png"), from Spring's table of
 * media types; an unknown extension is served as binary.
 */
public class MimeTypeMappings {

	private static final String DEFAULT_TYPE = "application/octet-stream";

	public static String getMimeType(String extension) {
		return MediaTypeFactory.getMediaType("file." + extension).map(MediaType::toString).orElse(DEFAULT_TYPE);
	}
}
