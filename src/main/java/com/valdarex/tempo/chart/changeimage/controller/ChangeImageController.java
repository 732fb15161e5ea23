/*
 * Serves the changeimage views and streams stored images by id over HTTP. loadScenePage checks a
 * single path segment and turns it into a view name. loadImage first answers conditional requests
 * using a fixed Last-Modified value. It then picks the published or design-time upload service by
 * mode, sets a content type from the file name and writes the stored bytes to the response.
 */
package com.valdarex.tempo.chart.changeimage.controller;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.runtime.service.IRuntimeUploadService;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.designer.bicommon.upload.service.ISceneUploadService;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 图片加载控制类
 */
@Controller
@RequestMapping("/mulitpictureNode")
public class ChangeImageController {

	@Autowired
	private ISceneUploadService sceneUploadService;
	@Autowired
	private IRuntimeUploadService runtimeUploadService;

	@RequestMapping("/view/{page}")
	public String loadScenePage(@PathVariable String page) {
		// Rejects blank names and any containing '..', slash, backslash or colon, so 'list' maps
		// to changeimage/view/list while 'a/b' throws.
		if (StringUtils.isBlank(page) || page.contains("..") || StringUtils.containsAny(page, '/', '\\', ':')) {
			throw new IllegalArgumentException("Invalid page: " + page);
		}
		return "changeimage/view/" + page;
	}

	/**
	 * A constant sent as Last-Modified; because it never changes, any client echoing it back gets
	 * 304.
	 */
	private static final String LAST_MODIFIED = "1541493158757";

	@RequestMapping("/loadImage/{mode}/{id}")
	public void loadImage(@PathVariable String id, @PathVariable String mode, HttpServletRequest request,
			HttpServletResponse response) {
		response.setHeader("Cache-Control", "public,max-age=31536000");
		String modifiedSince = request.getHeader("If-Modified-Since");
		// Only an exact string match counts; a header in any other form falls through and the
		// image is sent again.
		if (LAST_MODIFIED.equals(modifiedSince)) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		ServletOutputStream os = null;
		String imgName = null;
		byte[] content = null;
		// 运行态的文件
		if ("publish".equals(mode)) {
			// Reached only for mode 'publish'; every other mode value, including unknown ones,
			// reads design-time uploads.
			RuntimeUpload runtimeUpload = runtimeUploadService.getRuntimeUpload(id);
			if (runtimeUpload == null) {
				// An unknown id ends with no body and a not-found status that is not cached.
				response.setHeader("Cache-Control", "no-store");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			imgName = runtimeUpload.getName();
			content = runtimeUpload.getContent();
		} else {// 设计态的文件
			SceneUpload sceneUpload = sceneUploadService.getSceneUpload(id);
			if (sceneUpload == null) {
				response.setHeader("Cache-Control", "no-store");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			imgName = sceneUpload.getName();
			content = sceneUpload.getContent();
		}
		response.setHeader("Last-Modified", LAST_MODIFIED);
		response.setContentType("image/png");
		// The suffix check ignores case, so 'logo.SVG' counts as SVG; other names, or a null name,
		// stay image/png.
		if (StringUtils.endsWithIgnoreCase(imgName, ".svg")) {
			response.setContentType("image/svg+xml");
			// SVG markup opened directly is rendered without script or plugins.
			response.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; img-src data:; sandbox");
			response.setHeader("X-Content-Type-Options", "nosniff");
		}
		// Null content leaves headers set but writes no body.
		if (content != null) {
			try {
				os = response.getOutputStream();
				os.write(content);
			} catch (IOException e) {
				// Write failures are only printed; the stream is still closed below.
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
