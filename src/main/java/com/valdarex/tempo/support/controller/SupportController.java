/*
 * Serves the help page and a fixed PDF download. index looks up one subject tree by its type in
 * the static config that HelpConfigScanner fills at startup, and passes it to the view as a JSON
 * string. doDownload streams a single PDF from the web application's folder as an attachment.
 */
package com.valdarex.tempo.support.controller;

import com.valdarex.tempo.support.utils.HelpConfigScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("support")
public class SupportController {
	
	@RequestMapping("/index/{type}")
	public ModelAndView index(@PathVariable String type, HttpServletRequest request) {
		ModelAndView modelAndView = new ModelAndView("/support/view/index");
		modelAndView.addObject("request", request);

		// A null locale makes getSubject fall back to its first locale, and an unknown type gives
		// null.
		Map<String, Object> subject = HelpConfigScanner.getSubject(type, null);
		modelAndView.addObject("supportData", JSONObject.toJSONString(subject));

		HttpSession session = request.getSession();
		if (session != null) {
			// The token is read from the session attribute "Request-Csrf-Token" and exposed to the
			// view as "__csrftoken"; it is null when the attribute is unset.
			modelAndView.addObject("__csrftoken", session.getAttribute("Request-Csrf-Token"));
		}

		return modelAndView;
	}

	@RequestMapping(value = "/doDownload", method = RequestMethod.GET)
	@ResponseBody
	public void doDownload(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The filename* form carries a URL-encoded UTF-8 name, so a non-ASCII file name
			// survives the header.
			response.setHeader("Content-disposition", "attachment;filename*=UTF-8''"
					+ URLEncoder.encode("帮助文档", "utf-8") + ".pdf");
			response.setContentType("application/octet-stream");

			// getRealPath maps the path support/zh_CN/operator/pdfbook/pdfguide/01.pdf, relative
			// to the web app root, onto the file system.
			File helpFile = new File(request.getServletContext().getRealPath(File.separator + "support" + File.separator
					+ "zh_CN" + File.separator + "operator" + File.separator + "pdfbook" + File.separator + "pdfguide"
					+ File.separator + "01.pdf"));
			FileInputStream fileInputStream = new FileInputStream(helpFile);
			try {
				IOUtils.copy(fileInputStream, response.getOutputStream());
			} finally {
				// The finally block closes the file even when copying to the client fails partway.
				fileInputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The status can only be replaced before the response is committed; once bytes have
			// been sent, the client just gets a truncated body.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
