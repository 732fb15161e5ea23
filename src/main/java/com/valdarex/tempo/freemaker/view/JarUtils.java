/*
 * Opens each file in a directory as a jar and collects the contents of the entries whose name
 * equals the given path exactly. The result maps each match's entry time to its bytes, so two
 * matches with the same time keep only the one read last. A path that is not a directory yields an
 * empty map.
 */
package com.valdarex.tempo.freemaker.view;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

public class JarUtils {
	
	public static Map<Long, byte[]> findPathMatch(String classPath, String path) throws IOException {	
		Map<Long, byte[]> map = new HashMap<Long,byte[]>();
		JarFile jarFile = null;
		InputStream in = null;
		File lib = new File(classPath);
		if (lib.isDirectory()) {
			String [] jars = lib.list();
			for (String jar:jars) {
				// Every listed file is opened as a jar; one that is not a zip archive makes
				// JarFile throw, ending the whole scan with an IOException.
				jarFile = new JarFile(classPath + System.getProperty("file.separator") + jar);
				Enumeration<JarEntry> enums = jarFile.entries();
				while(enums.hasMoreElements()) {
					JarEntry entry = enums.nextElement();
					String file = entry.getName();
					if (path.equals(file)) {	
						in = jarFile.getInputStream(entry);
						// getTime is the entry's time in milliseconds, or -1 when the jar does not
						// record one.
						map.put(entry.getTime(), IOUtils.toByteArray(in));
						in.close();
					}
				}
				jarFile.close();
			}
		}
		return map;
	}

	
}
