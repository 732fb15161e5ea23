/*
 * Serves a POST download that puts caller-supplied markup into the body of a bundled HTML template
 * and sends the page back as an attachment. downloadDecisiontree makes a temp file, has
 * replaceContent write the filled template into it, copies that file to the response stream and
 * then deletes it. Failures are logged and noted in a local status map.
 */
package com.valdarex.tempo.mine.cloud.regression.decisiontree.controller;

import com.valdarex.tempo.mine.base.utils.ZipFileUtil;
import com.valdarex.tempo.utils.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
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
@RequestMapping("/mine/cloud/regression/decisiontree")
public class TreeDownloadController {

    private static Logger LOG = Logger.getLogger(TreeDownloadController.class);

    @RequestMapping(value = "/downloadDecisiontree", method = RequestMethod.POST)
    @ResponseBody
    public void downloadDecisiontree(@RequestParam Map<String, Object> param, HttpServletRequest request,
                                     HttpServletResponse response) {
        OutputStream os = null;
        Map<String, Object> map = new HashMap<>();
        try {
            // Clears any buffered output and headers so the attachment headers below apply to a
            // fresh response.
            response.reset();
            os = response.getOutputStream();
            // A missing fileName gives a NullPointerException, which the Throwable catch below
            // logs.
            String fileName = param.get("fileName").toString();
            String attachement = IOUtils.encodeFileName(fileName, request);
            response.setHeader("Content-disposition", "attachment;" + attachement);
            response.setContentType("text/plain;charset=utf-8");
            String container = (String) param.get("container");
            // Each request gets its own temp file, so concurrent downloads never write to the same
            // path.
            String temp = File.createTempFile("decisionTree", ".html").getAbsolutePath();
            try {
                replaceContent(container, temp);
                ZipFileUtil.copy(temp, os);
                os.flush();
            } finally {
                // Runs even when the copy fails, so the temp file is not left behind.
                new File(temp).delete();
            }
            map.put("status", true);
        } catch (Throwable e) {
            LOG.error("Decision tree download failed", e);
            map.put("status", false);
            map.put("msg", e.getMessage());
        } finally {
            // The stream is closed on both success and failure.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void replaceContent(String container, String tempPath) {
        BufferedWriter bw = null;

        try {
            String content;
            try (InputStream in = TreeDownloadController.class.getResourceAsStream("/META-INF/resources/decisionTree.html")) {
                content = org.apache.commons.io.IOUtils.toString(in);
            }
            // swap the template's body markup for the given container markup
            String target = content.substring(content.indexOf("</head><body>") + 13, content.indexOf("</body>"));
            // Replaces every occurrence of the old body text, including copies outside the body.
            String newContent = content.replace(target, container);
            bw = new BufferedWriter(new FileWriter(tempPath));
            bw.write(newContent);
        } catch (IOException e) {
            // The exception is printed rather than rethrown, so the caller still copies whatever
            // was written.
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
