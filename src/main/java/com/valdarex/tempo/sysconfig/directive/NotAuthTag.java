/*
 * JSP tag that hides its body from users whose session role list contains the given code and shows
 * it to everyone else, including sessions with no roleCodes attribute.
 */
package com.valdarex.tempo.sysconfig.directive;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NotAuthTag extends TagSupport {

	private static final long serialVersionUID = 2468156721556180318L;
	private String code;
	
	
	@Override
	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();    
		// getSession() with no argument creates a session if none exists.
		HttpSession session=request.getSession();
		String roleCodes=(String) session.getAttribute("roleCodes");
		if(roleCodes==null){
			return EVAL_BODY_INCLUDE;
		}
		// Exact match after splitting on commas, with no trimming; roleCodes "A,B" with code "B"
		// skips the body, and a null code never matches.
		List<String> codes=Arrays.asList(roleCodes.split(","));
		if(codes.contains(code)){
			return SKIP_BODY;
		}else{
			return EVAL_BODY_INCLUDE;
		}
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
