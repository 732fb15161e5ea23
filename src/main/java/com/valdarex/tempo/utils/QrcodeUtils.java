/*
 * Encodes text as a QR code with ZXing, using UTF-8, and can write the result as a PNG into an
 * HTTP response. The three-argument generate builds the bit matrix and returns null when encoding
 * fails. The response overload checks for that null and returns without writing anything.
 */
package com.valdarex.tempo.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * zxing二维码生成
 */
public class QrcodeUtils {

	private static Logger logger = Logger.getLogger(QrcodeUtils.class);
	
	/**
	 * 输出二维码
	 * @param content
	 * @param width
	 * @param height
	 * @param response
	 */
	public static void generate(String content, int width, int height,
			HttpServletResponse response) {
		String format = "png";
		try {
			// Width and height are handed to the encoder as the matrix size in pixels.
			BitMatrix bitMatrix = generate(content, width, height);
			if (bitMatrix == null) {
				logger.error("二维码生成失败");
				return;
			}
			// The PNG bytes go straight to the response body; an IOException is printed, not
			// rethrown.
			MatrixToImageWriter.writeToStream(bitMatrix, format, response.getOutputStream());
			logger.info("二维码输出成功");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成二维码矩阵
	 * 
	 * @param content 二维码内容
	 * @param width 二维码宽度
	 * @param height 二维码高度
	 * @return 二维码矩阵
	 */
	public static BitMatrix generate(String content, int width, int height) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// The UTF-8 hint makes non-ASCII content, such as Chinese text, encode as UTF-8 bytes.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // 设置编码格式
		BitMatrix bitMatrix = null;
		try {
			bitMatrix = new MultiFormatWriter().encode(content,
					BarcodeFormat.QR_CODE, width, height, hints);
			logger.info("二维码生成成功");
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitMatrix;
	}
}
