/*
 * Stand-in for Aspose.Words' licence (com.aspose.words.License): Aspose.Words is served by no
 * package registry, and its stand-in (Document, DocumentBuilder) writes with Apache POI, which needs
 * no licence. setLicense takes the licence file as the vendor's does and fails, as the vendor's does,
 * when there is none; it is not checked further.
 */
package com.aspose.words;

import java.io.IOException;
import java.io.InputStream;

public class License {

	private byte[] licence;

	public void setLicense(InputStream stream) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("No licence file was given");
		}
		licence = stream.readAllBytes();
	}
}
