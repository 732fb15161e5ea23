/*
 * Writes a debug sample of one report build to an XML file, but only when a debug environment
 * variable is exactly "true".
 */
package com.valdarex.tempo.bi.report.designer.controller;

import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.core.model.data.DataSetHelper;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>
 * 描述：单元测试帮助类<br>
 * </p>
 * 
 */
public class JunitTestHelper {

	/**
	 * Builds a root element with four CDATA children: sc and cp hold the raw JSON inputs, res
	 * holds the table HTML, and ds holds the serialized data set. The document is saved as UTF-8
	 * to a fixed file path. Any other variable value, or no variable, does nothing.
	 */
	public static void recordJunit(String sc, String cp, String html,DataSet ds) {
		String todebug = System.getenv("TEMPO_DEBUG_JUNIT_RECORD");
		if (todebug != null && todebug.equals("true")) {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("root");

			Element scElemnent = rootElement.addElement("sc");
			scElemnent.addCDATA(sc);
			
			Element cpElemnent = rootElement.addElement("cp");
			cpElemnent.addCDATA(cp);

			Element resElemnent = rootElement.addElement("res");
			resElemnent.addCDATA(html);
			
			Element dsElemnent = rootElement.addElement("ds");
			dsElemnent.addCDATA(DataSetHelper.serDataset(ds));

			ReportBaseUtil.document2File(document, "D:\\free-report-junit.xml", "utf-8");
		}
	}

}
