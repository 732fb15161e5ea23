/*
 * Turns base64 image text, optionally prefixed with a data URI header, into an image file in the
 * JVM temporary directory, and deletes such files afterwards. Data flows from header stripping in
 * getImageBase64, to decoded bytes, to an ImageIO image, to the file.
 */
package com.valdarex.tempo.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * 图片base64的工具类
 */
public class ImageBase64Util {
	/**
	 * Read once when the class loads; generated files are written directly under this directory.
	 */
	private static String tempPath=System.getProperty("java.io.tmpdir");
	
	private static Logger logger=Logger.getLogger(ImageBase64Util.class);
	/**
	 * 抓取指定图层生成到临时目录下
	 * @param imgStr base64数据
	 * @param fileName 文件名称
	 * @return 新生成的文件路径
	 */
	public static String trans2Image(String imgStr,String fileName) {
		return trans2Image(imgStr, fileName, "png");
	}
	
	/**
	 * 抓取指定图层按指定格式生成到临时目录下
	 * @param imgStr base64数据
	 * @param fileName 文件名称
	 * @param formatName 图片格式
	 * @return 新生成的文件路径
	 */
	public static String trans2Image(String imgStr,String fileName, String formatName) {
		if(fileName==null) {
			// Without a name, a UUID followed by the format gives a unique file name, for example
			// a UUID plus .png.
			fileName = IDGenerator.getUUID() + "." + formatName;
		}
		 
		String filePath=tempPath+File.separator+ fileName;
		
		ByteArrayInputStream bais=null;
		BufferedImage image;
		try {
			// 去掉头部
			imgStr=getImageBase64(imgStr);
			
			String out = formatName;
			// The MIME decoder accepts line breaks inside the base64 data.
			byte[] bytes = java.util.Base64.getMimeDecoder().decode(imgStr);  //此处会占用大量内存
			bais=new ByteArrayInputStream(bytes);
				
			// ImageIO.read returns null for data it cannot decode; write then throws, and the
			// catch turns that into a null return.
			image = ImageIO.read(bais);
			
			
			File file = new File(filePath);
			if(!ImageIO.write(image, out, file)) {
				// A false result means no ImageIO writer exists for the format.
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			if(bais!=null) {
				try {
					bais.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filePath;
	}
	
	
	/**
	 * 删除分享生成的图片
	 * @param path 图片文件的路径
	 */
	public static void removeImage(String path) {
		try {
			File file=new File(path);
			if(file.exists()) {
				file.delete();
			}
		}catch (Exception e) {
			logger.error("删除分享的临时图片出错,路径"+path,e);
		}
	}
	
	
	public static String getImageBase64(String image) {
		// Only png, jpeg and svg+xml data URI headers are removed; any other input is returned as
		// is. image must not be null.
		if(image.startsWith("data:image/png;base64,")) {
			return image.substring("data:image/png;base64,".length());
		}else if(image.startsWith("data:image/jpeg;base64,")) {
			return image.substring("data:image/jpeg;base64,".length());
		}else if(image.startsWith("data:image/svg+xml;base64,")) {
			return image.substring("data:image/svg+xml;base64,".length());
		}
		return image;
	}

}
