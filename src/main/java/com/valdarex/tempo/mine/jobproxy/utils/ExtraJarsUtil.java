package com.valdarex.tempo.mine.jobproxy.utils;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.server.executor.Executor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 流程用到的自定义算法jar包：发布时以"com.valdarex.tempo.mine.cloud.userdefined.节点ID.jar"
 * 存放在类库目录下（JarPubliser），执行流程的进程需要将其加入类路径。
 */
public class ExtraJarsUtil {
	private static final Logger LOGGER = Logger.getLogger(ExtraJarsUtil.class);

	/** File name prefix of a published user-defined operator jar (as JarPubliser names it). */
	public static final String USER_DEFINED_JAR_PREFIX = "com.valdarex.tempo.mine.cloud.userdefined.";

	/**
	 * Absolute paths of the published jars of the user-defined operators in the flow XML (several
	 * flows joined by Executor.FLOW_XML_SPLIT_SIGN, sub-processes included), each once.
	 */
	public static List<String> genJars(String xml) {
		Set<String> jars = new LinkedHashSet<String>();
		String libHome = MinePathConstantsUtils.getClasspathLibHome();
		if (xml == null || libHome == null) {
			return new ArrayList<String>();
		}
		try {
			for (String flow : xml.split(Executor.FLOW_XML_SPLIT_SIGN)) {
				Element root = DocumentHelper.parseText(flow).getRootElement();
				for (Object o : root.selectNodes(".//operator")) {
					String nodeType = ((Element) o).attributeValue(Executor.NODECONFIGID_TAG);
					if (nodeType == null || nodeType.contains("/") || nodeType.contains("\\")) {
						continue;
					}
					File jar = new File(libHome, USER_DEFINED_JAR_PREFIX + nodeType + ".jar");
					if (jar.isFile()) {
						jars.add(jar.getAbsolutePath());
					}
				}
			}
		} catch (DocumentException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return new ArrayList<String>(jars);
	}
}
