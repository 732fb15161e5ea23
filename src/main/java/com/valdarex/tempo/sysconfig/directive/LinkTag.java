/*
 * JSP tag that writes one stylesheet link for its href, with "[theme]" replaced, a cache-busting
 * query suffix and filters by browser and deployment model. Static fields hold the version,
 * product model and theme loaded once from LoadProperties and the file-hash map from
 * SysCacheServiceFacade, all shared by every instance. The static getLink is also used by
 * HeaderTag and MobileHeaderTag to build link markup from a full URL.
 */
package com.valdarex.tempo.sysconfig.directive;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.BrowserUtil;

import java.io.Writer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LinkTag extends TagSupport {

    /**
     * Public static and loaded together with pfProductModel and theme on the first doEndTag;
     * pfVersion being non-null marks them as loaded.
     */
    public static String pfVersion;
    public static String pfProductModel;
    public static String theme;
    private static String contextPath;
    /**
     * Maps an href path, after theme substitution and before the context path, to the hash string
     * used as its query suffix.
     */
    private static Map<String, String> fileMd5Cache = null;
    private static final long serialVersionUID = 1L;
    private static final String FIRST_START_LINK_TAG = "<link rel=\"stylesheet\"  type=\"text/css\"";
    private static final String FIRST_LINK_HREF_ATTR = " href=\"";
    private static final String LAST_LINK_HREF_ATTR = "\"";
    private static final String LAST_START_LINK_TAG = "/>";
    protected String href;
    protected String model="develop";
    /**
     * Browser condition: empty means any browser; otherwise "IE", "!IE" or a comparison such as
     * "lte IE 8".
     */
    protected String browser = "";

    @SuppressWarnings("unchecked")
    public int doEndTag() throws JspException {
        try {
            // The lock makes the three properties load together; while tempo_version is absent,
            // pfVersion stays null and they are reread on each call.
            synchronized (LinkTag.class) {
                if (pfVersion == null) {
                    Map<String, String> prop = LoadProperties.getProp();
                    pfProductModel = prop.getOrDefault("tempo_product_model", "false");
                    theme = prop.get("tempo_theme");
                    pfVersion = prop.get("tempo_version");
                }
            }
            // Fetched from the cache once and reused while it is non-null.
            if (fileMd5Cache == null) {
                fileMd5Cache = (Map<String, String>) SysCacheServiceFacade.get("STATIC_FILE_MD5_CACHE");
            }
            contextPath = pageContext.getServletContext().getContextPath();
            // Model "all" always writes the link. "product" writes it only when
            // tempo_product_model is "true". Any other model, including the default "develop",
            // writes it only when that property is "false" or missing.
            if (isBrowserSupport()
                    && ("all".equals(getModel())
                            || (("product".equals(getModel()) ? "true" : "false").equals(pfProductModel.trim())))) {
                Writer out = this.pageContext.getOut();
                out.write(getLinkByCache(replaceTheme(getHref())));
            }
        } catch (Exception e1) {
            // Any exception is printed and no link is written, but the page still continues.
            e1.printStackTrace();
        }
        return EVAL_PAGE;
    }

    private String replaceTheme(String href) {
        // Replaces every "[theme]" occurrence with tempo_theme; for example,
        // "/css/[theme]/main.css" with theme "blue" gives "/css/blue/main.css".
        if (href.indexOf("[theme]") > -1) {
            href = href.replace("[theme]", theme);
        }
        return href;
    }

    private String getLinkByCache(String href) {
        // For example, href "/css/a.css" with a cache entry "abc" gives contextPath +
        // "/css/a.css?abc"; without an entry the suffix is tempo_version.
        String suffix = pfVersion;
        if (fileMd5Cache.get(href) != null) {
            suffix = fileMd5Cache.get(href);
        }
        return getLink(contextPath + href + "?" + suffix);
    }

    /**
     * Inserts href verbatim between fixed stylesheet link markup; callers pass the full URL,
     * including any context path and query.
     */
    public static String getLink(String href) {
        return new StringBuilder().append(FIRST_START_LINK_TAG).append(FIRST_LINK_HREF_ATTR).append(href)
                .append(LAST_LINK_HREF_ATTR).append(LAST_START_LINK_TAG).toString();
    }

    public String getHref() {
        return href;
    }

    public String getModel() {
        return model;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    private boolean isBrowserSupport() {
        BrowserUtil.Browser browser = BrowserUtil.getBrowser((HttpServletRequest) pageContext.getRequest());
        // The default of "" means no browser filter applies.
        String br = this.browser.trim();
        if ("".equals(br)) {
            return true;
        } else if ("IE".equals(br)) {
            return browser.isIE();
        } else if ("!IE".equals(br)) {
            return !browser.isIE();
        }
        // 如果不是IE，只要是非IE浏览器直接返回
        if (br.indexOf("IE") >= 0) {
            // Any condition containing "IE" passes for non-IE browsers.
            if (!browser.isIE())
                return true;

            // 解析Operation和version
            Pattern pt = Pattern.compile("([l|g]te?)\\s+IE\\s+(\\S+)");
            Matcher m = pt.matcher(br);
            if (m.find()) {
                String oper = m.group(1);
                double version = Double.parseDouble(m.group(2));
                double reV = Double.parseDouble(browser.getVersion());

                // Compares the attribute version with the detected one; "lte IE 8" on IE 7 gives 8
                // >= 7, true, while "gt IE 9" on IE 9 gives 9 < 9, false.
                if (oper.equals("lte"))
                    return version >= reV;
                else if (oper.equals("lt"))
                    return version > reV;
                else if (oper.equals("gte"))
                    return version <= reV;
                else if (oper.equals("gt"))
                    return version < reV;
            }
        }

        // Conditions with no "IE" and IE conditions that fail to match the pattern both exclude
        // the link, for example "Chrome".
        return false;
    }
}
