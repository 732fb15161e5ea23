package com.valdarex.tempo.mine.server.sync.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ProxyProtocol {

	private static final byte TAG_1 = (byte) 0xef;
	private static final byte TAG_2 = (byte) 0xbb;
	private static final byte TAG_3 = (byte) 0xbf;
	public static final byte[] TAG = new byte[] { TAG_1, TAG_2, TAG_3 };
	public static final int MASK = 0xFFFF0000;
	public static final int VERSION = 0x08E90000;

	public static final int CONTENT_START_POS = 11;

	public static int readI32(byte[] reqBytes, int start) {
		byte[] i32rd = new byte[4];

		if (reqBytes.length >= 4 + start) {
			i32rd[0] = reqBytes[start + 0];
			i32rd[1] = reqBytes[start + 1];
			i32rd[2] = reqBytes[start + 2];
			i32rd[3] = reqBytes[start + 3];

			int off = 0;
			return ((((i32rd[off + 0] & 0xFF) << 24) | ((i32rd[off + 1] & 0xFF) << 16) | ((i32rd[off + 2] & 0xFF) << 8) | ((i32rd[off + 3] & 0xFF))));
		
		}

		return -1;
	}

	/***
	 * 基础语法校验
	 */
	public static boolean readSyntax(byte b, int pos, byte[] reqBytes) {
		return (pos < reqBytes.length && reqBytes[pos] == b);
	}

	/**
	 * 读取内容字符
	 */
	public static String readString(byte[] reqBytes, int start, int len) {
		if (len < 0 || reqBytes.length - start < len) {
			throw new IllegalArgumentException("Frame length " + len + " does not match the " + (reqBytes.length - start) + " bytes received");
		}
		byte[] contents = new byte[len];
		for (int i = 0; i < len; i++) {
			contents[i] = reqBytes[start + i];
		}

		try {
			return new String(contents, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/****
	 * 解析TCP数据字流
	 */
	public static String parse(byte[] allbytes) {
		if (allbytes.length > 12 && readSyntax(TAG_1, 0, allbytes) && readSyntax(TAG_2, 1, allbytes)
				&& readSyntax(TAG_3, 2, allbytes)) {

			int value = readI32(allbytes, 3);
			int version = value & 0xFFFF0000;
			if (version == VERSION) { // 版本校验
				int len = readI32(allbytes, 7);
				return readString(allbytes, CONTENT_START_POS, len);
			}

		}
		return null;
	}

	/**
	 * 拼接TCP数据
	 */
	public static byte[] build(String content) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			os.write(TAG);
			os.write(writeInt32(VERSION));
			byte[] ct = content.getBytes( "utf-8");
			os.write(writeInt32(ct.length));
			os.write(ct);
			
			return os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void printHexHeader(byte[] reqBytes) {
		if(reqBytes == null){
			System.out.println("VIEW HEX HEADER NULL"  );
			return;
		}
		
		StringBuilder hexs = new StringBuilder();
		StringBuilder chars = new StringBuilder();
		System.out.println("VIEW HEX HEADER:"  );
		for (int i = 0; i < reqBytes.length; i++) {
			hexs.append(hex(reqBytes[i]));
			hexs.append(" ");
			chars.append(reqBytes[i] < 32 || reqBytes[i] > 126 ? '.' : (char) reqBytes[i]);
			
			if((i + 1) % 16 == 0 || i ==  (reqBytes.length -1) ){
				for(int y = chars.length() ; y < 16 ; y++){
					hexs.append(".. ");
				}
				System.out.println("HEXVIEWER: "+ hexs.toString() + " " + chars.toString() );
				hexs = new StringBuilder();
				chars = new StringBuilder();
			}
		}
	}

	protected static String hex(byte b) {
		String h = Integer.toHexString(b);
		String s = (h.length() == 8) ? h.substring(6) : h;
		if (s.length() == 1) {
			return "0" + s.toUpperCase();
		} else {
			return s.toUpperCase();
		}
	}
	
	 public static byte[] writeInt32(int v) { 
		 byte[] bytes = new byte[4]; 
		 bytes[0] = (byte) (v >> 24 & 0xFF); bytes[1] = (byte) (v >> 16 & 0xFF); 
		 bytes[2] = (byte) (v >> 8 & 0xFF); 
		 bytes[3] = (byte) (v & 0xFF);
		 return bytes; }
	
}
