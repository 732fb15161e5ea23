/*
 * Rescales image bytes to fixed pixel dimensions, and rewrites image files as JPEG at a chosen
 * quality, using ImageIO. compress works in memory and hands back the original bytes when reading
 * fails. compressQuality streams from one file to another through a JPEG ImageWriter configured
 * for explicit, non-progressive compression. A main method runs the quality rewrite at nine
 * settings and prints each output size.
 */
package com.valdarex.tempo.utils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.derby.iapi.services.io.ArrayInputStream;
import org.apache.log4j.Logger;

/**
 * 图片质量压缩工具类
 */
public class ImageCompressUtil {
	public static Logger logger = Logger.getLogger(ImageCompressUtil.class);

	/**
	 * 压缩图片尺寸
	 * 
	 * @param imageBytes
	 *            图像二进制数据
	 * @param width
	 *            放大或缩小至宽度(像素)
	 * @param height
	 *            放大或缩小至高度(像素)
	 * @param format
	 *            文件格式名
	 */
	public static byte[] compress(byte[] imageBytes, int width, int height, String format) {
		try {
			// Derby's ArrayInputStream serves here as an InputStream over the byte array; a null
			// image means no ImageIO reader recognised the data.
			Image img = ImageIO.read(new ArrayInputStream(imageBytes));
			if (img == null) {
				throw new IOException("Unsupported image format");
			}
			// Scales to exactly width by height without keeping the aspect ratio, so an 800x600
			// image asked for at 200x200 comes out stretched to a square.
			img = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);

			// TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost when
			// the image is drawn here.
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.getGraphics();
			g.drawImage(img, 0, 0, width, height, null);
			g.dispose();

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// If no writer exists for format, write returns false and leaves out empty, so an
			// empty array is returned.
			ImageIO.write(bi, format, out);
			imageBytes = out.toByteArray();
		} catch (IOException e) {
			// On a read or write failure the method returns the bytes it was given.
			e.printStackTrace();
		}
		return imageBytes;
	}

	/**
	 * 压缩图片质量
	 * 
	 * @param sf
	 *            原始文件
	 * @param quality
	 *            压缩比率
	 * @param outPath
	 *            压缩后的文件路径
	 * @return
	 */
	public static File compressQuality(File sf, float quality, String outPath) {
		ImageWriter imgWriter;
		imgWriter = ImageIO.getImageWritersByFormatName("jpg").next();

		BufferedImage src = null;
		FileOutputStream out = null;
		// Quality must lie between 0 and 1, where lower values give smaller, lossier files;
		// setCompressionQuality rejects values outside that range.
		ImageWriteParam param = new JPEGImageWriteParam(null);

		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
		param.setCompressionQuality(quality);

		File outFile = new File(outPath);
		ImageOutputStream ios = null;
		try {
			src = ImageIO.read(sf);
			if (src == null) {
				throw new IOException("Unsupported image format: " + sf);
			}
			ColorModel colorModel = src.getColorModel();
			// The destination type copies the source's color model; the 16x16 sample model only
			// supplies the pixel layout, not the output size.
			param.setDestinationType(
					new ImageTypeSpecifier(colorModel, colorModel.createCompatibleSampleModel(16, 16)));

			out = new FileOutputStream(outFile);
			src = ImageIO.read(sf);

			ios = ImageIO.createImageOutputStream(out);
			imgWriter.setOutput(ios);
			imgWriter.write(null, new IIOImage(src, null, null), param);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The image stream is closed before the file stream it wraps, and the writer is
			// disposed in either case.
			if (ios != null) {
				try {
					ios.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			imgWriter.dispose();
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The File for outPath is returned even when reading or writing failed, so its existence
		// alone does not show success.
		return outFile;
	}

	public static void main(String[] args) {
		String sf = "C:\\Users\\Administrator\\Desktop\\bd7f773660ed4afeaaaa110183515364_23fea9197d8f4195937e72a7c0ef87a7.jpeg";
		String tf = "C:\\Users\\Administrator\\Desktop\\out.jpeg";
		// Writes the same source at qualities 0.1 through 0.9, overwriting one output file each
		// time and printing its length so the sizes can be compared.
		for (int i = 1; i < 10; i++) {
			ImageWriter imgWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
			BufferedImage src = null;
			FileOutputStream out = null;
			ImageWriteParam param = new JPEGImageWriteParam(null);
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
			param.setCompressionQuality(i * 0.1f);
			try {
				ColorModel colorModel = ImageIO.read(new File(sf)).getColorModel();
				param.setDestinationType(
						new ImageTypeSpecifier(colorModel, colorModel.createCompatibleSampleModel(16, 16)));
				File file = new File(sf);
				src = ImageIO.read(file);
				out = new FileOutputStream(tf);
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				imgWriter.setOutput(ios);
				imgWriter.write(null, new IIOImage(src, null, null), param);
				ios.close();

				out.flush();
				out.close();

				File otf = new File(tf);
				System.out.println(otf.length());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
