/*
 * Shows the tag body only when the session's comma-separated "roleCodes" share at least one code
 * with the tag's configured codes. In three-member mode the threeMemberCode list is checked,
 * falling back to code when it is empty. No body is shown when roleCodes is missing or empty.
 */
package com.valdarex.tempo.sysconfig.directive;

import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 系统权限标签
 *
 */
public class SysAuthTag extends TagSupport {
    private static final long serialVersionUID = 2468156721556180318L;
    private String code;
    private String threeMemberCode;

    @Override
    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpSession session = request.getSession();
        String roleCodes = (String) session.getAttribute("roleCodes");

        // The mode decides which attribute lists the allowed codes.
        if (ThreeMemberUtil.isThreeMemberEnable()) {
            if (hasThreeMemberPermission(roleCodes)) {
                return EVAL_BODY_INCLUDE;
            }
        } else {
            if (hasPermission(roleCodes)) {
                return EVAL_BODY_INCLUDE;
            }
        }


        return SKIP_BODY;
    }


    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    private boolean hasThreeMemberPermission(String roleCodes) {
        if (roleCodes != null && !"".equals(roleCodes)) {
            // An empty threeMemberCode means the plain code list decides.
            if (threeMemberCode == null || "".equals(threeMemberCode)) {
                return hasPermission(roleCodes);
            }

            // Codes match by exact string with no trimming, so "a, b" yields " b", which does not
            // match "b".
            String[] sources = threeMemberCode.split(",");
            String[] roles = roleCodes.split(",");
            List<String> targets = Arrays.asList(roles);

            for (String source : sources) {
                if (targets.contains(source)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    private boolean hasPermission(String roleCodes) {
        if (roleCodes != null && !"".equals(roleCodes)) {
            // Example: code "admin,audit" and roleCodes "user,audit" gives true on "audit".
            String[] sources = code.split(",");
            String[] roles = roleCodes.split(",");
            List<String> targets = Arrays.asList(roles);

            for (String source : sources) {
                if (targets.contains(source)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getThreeMemberCode() {
        return threeMemberCode;
    }

    public void setThreeMemberCode(String threeMemberCode) {
        this.threeMemberCode = threeMemberCode;
    }
}
