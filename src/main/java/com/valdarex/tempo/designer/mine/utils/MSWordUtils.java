/*
 * Renders HTML into a DOCX stream with Aspose Words, after installing the Aspose license from
 * license.xml on the classpath. getLicense runs once at class load and again at the start of every
 * exportHtml call, reopening the streams in the static fields each time.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.License;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.SaveFormat;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 利用Aspose处理word格式
 *
 */
public class MSWordUtils {
	
	private static InputStream license = null;
	private static InputStream word = null;
	
	static {
		getLicense();
	}
	
	
	/*
	 * 初始化+添加license.xml
	 */
	public static boolean getLicense() {
		boolean result = false;
		try {
			license = MSWordUtils.class.getClassLoader().getResourceAsStream("/license.xml");
			word = MSWordUtils.class.getClassLoader().getResourceAsStream("/test.docx");
			License aposeLic = new License();
			aposeLic.setLicense(license);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	public static void exportHtml(String html, double width, OutputStream out){

		// If the license cannot be applied, the method returns without writing anything to out.
		if(!getLicense()){
			return;
		}
		
		try{
			Document doc = new Document();
			DocumentBuilder builder = new DocumentBuilder(doc);
			builder.getPageSetup().setLeftMargin(40);  
			builder.getPageSetup().setRightMargin(40);
			// Converts a pixel width at 96 per inch to points at 72 per inch and adds 20: a width
			// of 960 gives 720 + 20 = 740 points, which includes the 40-point margins on each
			// side.
			builder.getPageSetup().setPageWidth(width * 72 / 96 + 20);
			builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
			builder.insertHtml(html);
			builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
			doc.save(out, SaveFormat.DOCX);
		}catch(Exception e){
			// Any Aspose failure is rethrown unchecked, unlike in getLicense, which only prints
			// the error and returns false.
			throw new RuntimeException(e);
		}
		
	}
}
