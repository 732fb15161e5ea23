/*
 * Serves files from the text mining data directory as attachment downloads. A POST to
 * textmining/downloadModel names a file, getMiningFilePath places it under the Tempo home, and the
 * file is streamed only if it is an existing regular file inside that directory; otherwise the
 * reply is 404.
 */
package com.valdarex.tempo.mine.cloud.textmining.controller;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.mine.jobproxy.utils.FileUtils;
import com.valdarex.tempo.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("textmining")
public class TextMiningController {
    public static final Logger LOGGER = Logger.getLogger(TextMiningController.class);

    @RequestMapping(value = "/downloadModel", method = RequestMethod.POST)
    @ResponseBody
    public void downloadModel(@RequestParam Map<String,Object> param,HttpServletRequest request, HttpServletResponse response){
        OutputStream os = null;
        Map<String, Object> map = new HashMap<String,Object>();
        try {
            os = response.getOutputStream();
            String fileName = null;
        if(param.get("fileName")==null){
            LOGGER.error("fileName is null");
        }
        fileName = param.get("fileName").toString();
            response.reset();
            String attachement = IOUtils.encodeFileName(fileName, request);

            response.setHeader("Content-disposition","attachment;"+attachement);
            response.setContentType("text/plain;charset=utf-8");
            String fileOut = getMiningFilePath(fileName);
            File file = new File(fileOut);
            // only serve files that lie inside the text mining data directory
            File baseDir = new File(getMiningFilePath(""));
            // Canonical paths resolve '..' segments, so with home /opt/tempo the name '../x.txt'
            // becomes /opt/tempo/appdata/x.txt, which does not start with
            // /opt/tempo/appdata/textminingdata/ and is refused.
            if(file.exists() && file.isFile()
                    && file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                FileUtils.writeFileToOs(os, file);
            } else {
                // Clears the attachment headers set above so the 404 is sent without them.
                response.reset();
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                map.put("status", false);
                return;
            }
            os.flush();
            map.put("status", true);
        }catch (Throwable e){
            LOGGER.error(e.getMessage(), e);
            map.put("status", false);
            map.put("msg", e.getMessage());
        }finally {
            // Also runs after the early return for a refused file, so the stream is closed on that
            // path too.
            try {
                os.close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Home /opt/tempo with a.txt gives /opt/tempo/appdata/textminingdata/a.txt; an empty name
     * gives the directory path ending in a separator, and an unset home gives an empty string.
     */
    public String getMiningFilePath(String fileName){
        if (PluginsEnvUtils.getTempoHome() == null || PluginsEnvUtils.getTempoHome().equals("")) {
            return "";
        }
        return PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "textminingdata" + File.separator + fileName;
    }
}
