/*
 * Writes a script element for the tag's src when the request's browser matches the browser
 * condition and the model attribute matches the configured product mode. Product mode and version
 * are read from properties once under a class lock, and the static-file digest map is taken from
 * the system cache, where StaticFileMD5Cache.init puts it. The src has its [locale] placeholder
 * replaced with the request locale, then gets a query suffix and the context path as a prefix. The
 * suffix is the file's digest, or the product version when no digest is known. Static helpers
 * build plain, inline and IE conditional-comment script markup.
 */
package com.valdarex.tempo.sysconfig.directive;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.BrowserUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.io.Writer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * js标签预处理器<br/>
 * 根据从properties中取得的环境配置信息及浏览器条件决定是否输出脚本标签<br/>
 * 根据当前语言获取相应的资源文件<br/>
 */
public class ScriptTag extends TagSupport {
    /**
     * Shared by all tags and used as the loaded flag; if tempo_version is absent it stays null, so
     * the properties are read again on the next tag.
     */
    public static  String pfVersion;
	public static String pfProductModel;
	protected String src;
	/**
	 * With the default "develop" the model check maps to "false", so such tags are written only
	 * when the product model is "false".
	 */
	protected String model = "develop";
	/**
	 * Blank (after trim) means the tag is written for every browser.
	 */
	protected String browser = "";

	private static String contextPath;
    /**
     * Keyed by the file path relative to META-INF/resources; while the cache lookup returns null
     * this stays null and the lookup is repeated on the next tag.
     */
    private static Map<String,String> fileMd5Cache=null;
    private static final long serialVersionUID = 1L;
    private static final String FIRST_START_SCRIPT_TAG = "<script ";
    private static final String FIRST_SCRIPT_SRC_ATTR=" src=\"";
    private static final String LAST_SCRIPT_SRC_ATTR="\"";
    private static final String LAST_START_SCRIPT_TAG = ">";
    private static final String END_SCRIPT_TAG = "</script>";

    @Override
    public int doEndTag() throws JspException {
        try {
            //获取产品版本号和产品版本模式
        	synchronized (ScriptTag.class) {
        	if(pfVersion==null) {
        		Map<String,String> prop=LoadProperties.getProp();
        		pfProductModel=prop.getOrDefault("tempo_product_model", "false");
        		pfVersion=prop.get("tempo_version");
        	}
        	}
        	
            //获取静态文件摘要缓存
            if(fileMd5Cache==null){
                fileMd5Cache= (Map<String, String>) SysCacheServiceFacade.get(StaticFileMD5Cache.STATIC_FILE_MD5_CACHE);
            }
        	
        	
        	//获取context路径 
        	contextPath=pageContext.getServletContext().getContextPath();
        	// "all" always passes the model check. "product" maps to "true" and any other model to
        	// "false", and the result is compared with the trimmed product model (missing: "false").
        	if (isBrowserSupport() &&  (getModel().equals("all") || (getModel().equals("product")?"true":"false").equals(pfProductModel.trim()))) {
            String key = replaceLocale(getSrc());
            Writer out = pageContext.getOut();
            out.write(getScriptByCache(key).trim());
        	}
		} catch (Exception e1) {
			// Any failure is only printed, so the tag writes nothing and the page still continues.
			e1.printStackTrace();
		}
		return EVAL_PAGE;
	}

    /***
     * 获取脚本文件
     *
     * @param src 脚本地址
     */
    private String getScriptByCache(String src) {
        // Example: src "/js/a.js" with digest "abc" and context "/app" gives
        // src="/app/js/a.js?abc"; without a digest the version takes its place.
        String suffix = pfVersion;
        if (fileMd5Cache.get(src) != null) {
            suffix = fileMd5Cache.get(src);
        }
        return getScript(contextPath+addSuffix(src,suffix));
    }

    /***
     * 根据文件地址获取原生脚本文件代码
     */
    public static String getScript(String src){
        StringBuilder scriptTag = new StringBuilder();
        scriptTag.append(FIRST_START_SCRIPT_TAG);
        scriptTag.append(FIRST_SCRIPT_SRC_ATTR);
        scriptTag.append(src);
        scriptTag.append(LAST_SCRIPT_SRC_ATTR);
        scriptTag.append(LAST_START_SCRIPT_TAG);
        scriptTag.append(END_SCRIPT_TAG);
        return scriptTag.toString();
    }
    /***
     * 获取脚本代码
     */
    public static String getScriptCode(String code) {
        // Inline code is inserted as given, with no escaping.
        return "<script>"+code+"</script>";
    }

    /***
     * 获取兼容IE9及以下的脚本文件代码
     */
    public static String getCompIE9Script(String src) {
        // The script is inside an HTML conditional comment, so only IE 9 and below run it.
        return "<!--[if lte IE 9]>"+ getScript(src) +"<![endif]-->";
    }

    /***
     * 获取兼容IE8及以下的脚本文件代码
     */
    public static String getCompIE8Script(String src) {
        return "<!--[if lte IE 8]>"+ getScript(src) +"<![endif]-->";
    }


    /***
     * 获取兼容IE9及以下的脚本代码
     */
    public static String getCompIE9ScriptCode(String src) {
        return "<!--[if lte IE 9]>"+getScriptCode(src) +"<![endif]-->";
    }

    /***
     * 获取兼容IE8及以下的脚本代码
     */
    public static String getCompIE8ScriptCode(String src) {
        return "<!--[if lte IE 8]>"+getScriptCode(src) +"<![endif]-->";
    }

    /**
     * 判断浏览器是否匹配
     */
    private boolean isBrowserSupport() {
        BrowserUtil.Browser browser = BrowserUtil.getBrowser((HttpServletRequest) pageContext.getRequest());
        String br = this.browser.trim();

        // An empty condition matches every browser.
        if ("".equals(br)) {
            return true;
        }

        if ("IE".equals(br)) {
            return browser.isIE();
        }

        if ("!IE".equals(br)) {
            return !browser.isIE();
        }

        // Conditions such as "lte IE 8" apply only to IE; every other browser passes them.
        if (br.indexOf("IE") >= 0) {
            if (!browser.isIE()) {
                return true;
            }

            // Group 1 is the operator (lt, lte, gt or gte) and group 2 is the version token; the
            // condition's version is compared with the browser's, e.g. "lte IE 8" on IE 7 gives 8
            // >= 7, true.
            Pattern pt = Pattern.compile("([l|g]te?)\\s+IE\\s+(\\S+)");
            Matcher m = pt.matcher(br);

            if (m.find()) {
                String oper = m.group(1);
                double version = Double.parseDouble(m.group(2));
                double reV = Double.parseDouble(browser.getVersion());

                if (oper.equals("lte")) {
                    return version >= reV;
                } else if (oper.equals("lt")) {
                    return version > reV;
                } else if (oper.equals("gte")) {
                    return version <= reV;
                } else if (oper.equals("gt")) {
                    return version < reV;
                }
            }
        }

        // Reached for conditions without "IE", such as "Chrome", and for IE conditions the pattern
        // does not match.
        return false;
    }

    private String addSuffix(String src, String suffix) {
        // Appends with "&" when the src already has a query, e.g. "a.js?x=1" becomes
        // "a.js?x=1&abc".
        if (src.indexOf("?") > -1) {
            return src.trim() + "&" + suffix;
        }

        return src.trim() + "?" + suffix;
    }

    private String replaceLocale(String src) {
        ServletRequest request = pageContext.getRequest();
        HttpServletRequest req = (HttpServletRequest)request;

        // Example: "/js/msg_[locale].js" with locale zh_CN becomes "/js/msg_zh_CN.js"; every
        // occurrence is replaced.
        if (src.indexOf("[locale]") > -1) {
            src = src.replace("[locale]", I18nUtils.getLocale(req).toString());
        }

        return src;
    }

	public String getSrc() {
        return src;
    }

    public String getModel() {
        return model;
    }

    public void setSrc(String src) {
        this.src = src;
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
    
    public static void main(String[] args) {
		// Prints whether the condition pattern matches "lte IE 8", then its whole match, operator
		// and version groups.
		Pattern pt = Pattern.compile("([l|g]te?)\\s+IE\\s+(\\S+)");
        Matcher m = pt.matcher("lte IE 8");

        System.out.println(m.find());
        System.out.println(m.group(0));
        System.out.println(m.group(1));
        System.out.println(m.group(2));
	}
}
