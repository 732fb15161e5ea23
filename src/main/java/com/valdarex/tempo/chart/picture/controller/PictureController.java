/*
 * Streams stored upload bytes back as image responses and maps a validated page name to a view.
 * Image requests pick a record source by the mode path segment: published records for "publish",
 * scene records otherwise. Every found image carries the same fixed Last-Modified value and a
 * one-year public cache header. A browser that revalidates with that exact value gets a 304 before
 * any lookup.
 */
package com.valdarex.tempo.chart.picture.controller;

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

@Controller
@RequestMapping(value = "/pictureNode")
public class PictureController {
    
    @Autowired
    private ISceneUploadService sceneUploadService;
    @Autowired
    private IRuntimeUploadService runtimeUploadService;

    /**
     * Compared as raw text with the If-Modified-Since header, so only an exact match
     * short-circuits, whatever record is requested.
     */
    private static final String LAST_MODIFIED = String.valueOf(1541493158757L);
    
    @RequestMapping(value = "/loadImage/{mode}/{id}")
    public void loadImage(@PathVariable("id") String id, @PathVariable("mode") String mode, HttpServletRequest request, HttpServletResponse response) {
        response.setHeader("Cache-Control", "public,max-age=31536000");
        String modifiedSince = request.getHeader("If-Modified-Since");
        if (LAST_MODIFIED.equals(modifiedSince)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }

        ServletOutputStream os = null;
        String imgName = null;
        byte[] content = null;
        // Mode is matched exactly, so "Publish" or any other value falls through to the scene
        // lookup.
        if("publish".equals(mode)) {
        	RuntimeUpload runtimeUpload = runtimeUploadService.getRuntimeUpload(id);
        	// A missing record returns an empty body with a not-found status, and the cache
        	// header set earlier is replaced so the reply is not stored.
        	if(runtimeUpload == null) {
        		response.setHeader("Cache-Control", "no-store");
        		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        		return;
        	}
        	imgName = runtimeUpload.getName();
        	content = runtimeUpload.getContent();
        } else {
        	SceneUpload sceneUpload = sceneUploadService.getSceneUpload(id);
        	if(sceneUpload == null) {
        		response.setHeader("Cache-Control", "no-store");
        		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        		return;
        	}
        	imgName = sceneUpload.getName();
        	content = sceneUpload.getContent();
        }
        // PNG is the default type. Only names ending in .svg, in any case, switch it: "Logo.SVG"
        // is served as SVG, while a null name stays PNG.
        response.setHeader("Last-Modified", LAST_MODIFIED);
        response.setContentType("image/png");
        if(StringUtils.endsWithIgnoreCase(imgName, ".svg")) {
        	response.setContentType("image/svg+xml");
        	// SVG markup opened directly is rendered without script or plugins.
        	response.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; img-src data:; sandbox");
        	response.setHeader("X-Content-Type-Options", "nosniff");
        }
        // A null content array leaves the body empty but keeps the success status and the headers
        // already set.
        if(content != null) {
	        try {
                os = response.getOutputStream();
                os.write(content);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed only if it was obtained, since getOutputStream may itself
                // throw.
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

    @RequestMapping(value = "/loadScenePage/{page}")
    public String loadScenePage(@PathVariable("page") String page) {
        // Accepts only letters, digits, underscore, hyphen and dot, and rejects any double dot.
        // For example, "chart-1" passes, while "a..b" throws before a view name is built.
        if (page == null || !page.matches("[A-Za-z0-9_\\-.]+") || page.contains("..")) {
            throw new IllegalArgumentException("Invalid page name");
        }
        
        // The returned string is a view name under picture/view/ for the configured view resolver.
        return "picture/view/" + page;
    }
}
