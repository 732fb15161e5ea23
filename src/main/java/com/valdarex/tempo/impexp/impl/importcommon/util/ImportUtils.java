/*
 * Two reflection helpers for imports: one upper-cases the first letter of a name, and one calls a
 * one-argument method by its name.
 */
package com.valdarex.tempo.impexp.impl.importcommon.util;

import java.lang.reflect.Method;

public class ImportUtils {

	public static String captureName(String name) {
		if (name == null || "".equals(name)) {
			return null;
		}
		char[] cs = name.toCharArray();
		// shifts a lowercase ASCII first letter to uppercase
		cs[0] -= 32;
		return String.valueOf(cs);
	}

	public static void invokeFunction(Object target, String funName, Object content, Class paraType) {
		Class clazz = target.getClass();
		try {
			// getDeclaredMethod searches only the target's own class, not its superclasses, and
			// needs an exact parameter type; any failure is only printed.
			Method m2 = clazz.getDeclaredMethod(funName, paraType);
			m2.invoke(target, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
