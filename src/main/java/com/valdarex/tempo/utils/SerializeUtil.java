package com.valdarex.tempo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

/**
 * Java序列化，用于Redis缓存的值
 */
public class SerializeUtil {

	private static Logger logger = Logger.getLogger(SerializeUtil.class);

	/** null when the object is null or not serializable. */
	public static byte[] serialize(Object object) {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(object);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		return bos.toByteArray();
	}

	/** null when the bytes are null or do not hold a readable object. */
	public static Object deserialize(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
}
