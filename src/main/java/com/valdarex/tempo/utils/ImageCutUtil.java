/*
 * Crops a rectangular region out of an encoded image while decoding it, so that only the region is
 * read, through an ImageIO reader chosen by format name. Failures of any kind are printed and turn
 * into a null result.
 */
package com.valdarex.tempo.utils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageCutUtil {

	public static BufferedImage cut(InputStream image, int x, int y, int cutWidth, int cutHeight, String formatName) {
		// try-with-resources closes the ImageInputStream created here; the other overload leaves
		// closing its stream to the caller.
		try (ImageInputStream iis = ImageIO.createImageInputStream(image)) {
			return cut(iis, x, y, cutWidth, cutHeight, formatName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public static BufferedImage cut(ImageInputStream iis, int x, int y, int cutWidth, int cutHeight, String formatName) {
		try {
			Iterator<ImageReader> iterator = ImageIO.getImageReadersByFormatName(formatName);

			// The first reader registered for formatName is used; an unknown name makes next()
			// throw, which ends in a null result.
			ImageReader reader = iterator.next();
			try {
				reader.setInput(iis, true);
				ImageReadParam param = reader.getDefaultReadParam();
				Rectangle rect = new Rectangle(x, y, cutWidth, cutHeight);
				// The region is clipped to the image bounds, so 1000x800 at 0,0 on a 600x400 image
				// yields 600x400; a region lying wholly outside the image makes read throw.
				param.setSourceRegion(rect);
				BufferedImage img = reader.read(0, param);
				return img;
			} finally {
				// The reader is disposed after each crop, including when read fails.
				reader.dispose();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void main(String[] args) { 
		try {
			BufferedImage image =cut(new FileInputStream(new File("C:\\Users\\Administrator\\AppData\\Local\\Temp\\capture\\images\\6b39841dbae147d19edbe5d892311196_1befb5b00dac4c6491641a07bc206118.jpeg")), 0, 0, 1000, 800, "JPEG");
			File file=new File("C:\\Users\\Administrator\\Desktop\\a.jpg");
			ImageIO.write(image, "JPEG", file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(System.getProperty("java.io.tmpdir"));
	}
}
