/*
 * Serves files stored inside node plugin jars over HTTP: icons as PNG, help pages as HTML, and
 * script or stylesheet resources. Each handler asks JarParser for the bytes at a path for the
 * given node and streams them to the response. When it gets null, it redirects the browser to that
 * same path under this application's context, built by redirectTarget. Help paths arrive
 * Base64-encoded in the URL and are decoded to text first. I/O errors are printed and not
 * rethrown.
 */
package com.valdarex.tempo.designer.mine.controller;

import com.valdarex.tempo.designer.mine.utils.JarParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 算法插件控制层
 *
 */
@Controller
@RequestMapping("/uda")
public class UserDefinedController {
    /**
     * 获取node的icon图标
     */
    @RequestMapping(value ="/icon",method=RequestMethod.GET)
    public void icon(@RequestParam String nodeId, @RequestParam String path, HttpServletResponse response) {
        // A null result triggers the redirect branch; any non-null array, even an empty one, is
        // written out as the icon.
        byte[] bytes = JarParser.readJarFileBytes(nodeId, path);
        if (bytes == null) {//没有jar包，通过请求重定向到指定的图标
            try {
                // The servlet request is taken from Spring's thread-bound request attributes
                // rather than from a handler parameter, so this only works while a web request is
                // in progress on this thread.
                ServletRequestAttributes req = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                HttpServletRequest request = req.getRequest();
                String contextPath = request.getContextPath();
                response.sendRedirect(redirectTarget(contextPath, path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            response.setContentType("image/png");
            OutputStream out = null;
            try {
                out = response.getOutputStream();
                out.write(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally runs whether or not the write failed; a failure while closing
                // is only printed.
                try {
                    if(out!=null){
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 读取文件help资源
     *
     * @param path Base64编码的文件路径
     * @param nodeId 节点id
     */
	@RequestMapping(value = "/help/{path}/{nodeId}", method = RequestMethod.POST)
	public void help(@PathVariable String nodeId, @PathVariable String path,
			HttpServletResponse response) {
		byte[] buffer = Base64.decodeBase64(path);
		String strPath = null;
		try {
			// The decoded bytes are read as UTF-8; the fallback to the platform charset can only
			// run if the JVM lacks UTF-8, which Java requires every platform to support.
			strPath = new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			strPath = new String(buffer);
		}
		byte[] bytes = JarParser.readJarFileBytes(nodeId, strPath);
		if (bytes == null) {// 没有jar包，通过请求重定向到指定的资源
			try {
				ServletRequestAttributes req = (ServletRequestAttributes) RequestContextHolder
						.currentRequestAttributes();
				HttpServletRequest request = req.getRequest();
				String contextPath = request.getContextPath();
				response.sendRedirect(redirectTarget(contextPath, strPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			response.setContentType("text/html;charset=utf-8");
			OutputStream out = null;
			try {
				out = response.getOutputStream();
				out.write(bytes, 0, bytes.length);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    /**
     * 读取jar包里面的js css资源
     *
     * @param type script|css
     * @param path 文件路径
     * @param nodeId 节点id
     */
    @RequestMapping(value = "/resource/{type}/{nodeId}", method = RequestMethod.GET)
    public void resource(@PathVariable String type, @PathVariable String nodeId, @RequestParam String path, HttpServletResponse response) {
        byte[] bytes = JarParser.readJarFileBytes(nodeId, path);
        if (bytes == null) {//没有jar包，通过请求重定向到指定的资源
            try {
                ServletRequestAttributes req = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                HttpServletRequest request = req.getRequest();
                String contextPath = request.getContextPath();
                response.sendRedirect(redirectTarget(contextPath, path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
	        // Only script and css, matched case-insensitively, set a content type; any other type
	        // value still gets the bytes written, with no content type set here.
	        if("script".equalsIgnoreCase(type)){
	            response.setContentType("application/javascript;charset=utf-8");
	        }else if("css".equalsIgnoreCase(type)){
	            response.setContentType("text/css;charset=utf-8");
	        }
            OutputStream out = null;
            try {
                out = response.getOutputStream();
                out.write(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(out!=null){
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a redirect location that starts with exactly one slash: each leading slash,
     * backslash, space or control character (code up to 32) of contextPath + path is dropped and
     * one '/' is put back. E.g. contextPath "/app" and path "/img/a.png" give "/app/img/a.png",
     * start 1, result "/app/img/a.png"; an empty contextPath with path "//x/a.png" gives start 2
     * and "/x/a.png".
     */
    private static String redirectTarget(String contextPath, String path) {
        String target = contextPath + path;
        int start = 0;
        // The loop stops at the first kept character or at the end; if every character is
        // stripped, substring yields "" and the result is just "/".
        while (start < target.length() && (target.charAt(start) == '/' || target.charAt(start) == '\\' || target.charAt(start) <= ' ')) {
            start++;
        }
        return "/" + target.substring(start);
    }
}
