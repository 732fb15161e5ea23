/*
 * Holds one resource's bytes and last-modified time, loaded either from a Spring Resource or from
 * the map produced by the jar scan, and answers conditional GET checks. isExist reports only
 * whether bytes were loaded, so an entity whose read failed is treated by callers as a missing
 * file.
 */
package com.valdarex.tempo.freemaker.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class CacheEntity {
	
	private byte [] stream;
	private Long lastModified;
	private Resource source;
	
	private Log log = LogFactory.getLog(CacheEntity.class);
	
	public CacheEntity(Resource source, String path) {
		this.source = source;
		if (null != source) {
			InputStream in = null;
			try {
				in = source.getInputStream();
				stream = IOUtils.toByteArray(in);
				// Resource.lastModified is in milliseconds, the unit isModified compares in.
				lastModified = source.lastModified();
				in.close();
				in = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public CacheEntity(Map<Long, byte []> jarContent, String path) {
		try {
			// An empty map makes next() throw; the exception is caught and stream stays null, so
			// isExist returns false.
			Map.Entry<Long, byte []> entry = jarContent.entrySet().iterator().next();
			lastModified = entry.getKey();
			stream = entry.getValue();
		} catch (Exception e) {
			e.printStackTrace();
			log.error("文件[" + path + "]没有找到！");
		}
	}
	
	public URL getURL() {
		if (null == source) {
			return null;
		}
		try {
			return source.getURL();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Boolean isExist() {
		if (null == stream) {
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Compares in whole seconds because HTTP dates carry no milliseconds: a stored time of 5999 ms
	 * and a header of 5000 ms both become 5, so the resource counts as unmodified.
	 */
	public Boolean isModified(HttpServletRequest req) {
		String eTag = req.getHeader(IF_MODIFIED);
		if (null != eTag) {
			Long lastModified = req.getDateHeader(IF_MODIFIED);
			if ((this.lastModified / 1000) <= (lastModified / 1000)) {
				return false;
			}
		}
		// Without an If-Modified-Since header the full body is always sent.
		return true;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}

	public byte[] getStream() {
		return stream;
	}
	
	private static final String IF_MODIFIED = "If-Modified-Since";
}
