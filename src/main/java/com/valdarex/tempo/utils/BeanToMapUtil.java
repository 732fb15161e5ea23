/*
 * Converts between JavaBeans and maps through java.beans introspection. convertMap2Bean creates
 * the bean through its no-arg constructor and calls a setter for each map key that matches a
 * property name, coercing the value by the setter's parameter type. Nested maps become nested
 * beans through recursion. convertBean2Map does the reverse through getters. The map2JavaBean
 * overloads resolve the target class from a name, or from the map's "classType" entry, before
 * delegating to convertMap2Bean.
 */
package com.valdarex.tempo.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BeanToMapUtil {
	
	private static Logger log = Logger.getLogger(BeanToMapUtil.class);
	
	/**
	 * Map keys that match no property are ignored. A failure on one property leaves that property
	 * at its default, because each setter call runs in its own try block.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> Object convertMap2Bean(Class type, Map map)
			throws IntrospectionException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		BeanInfo beanInfo = Introspector.getBeanInfo(type); // 获取类属性
		Object obj = type.newInstance(); // 创建 JavaBean 对象

		// 给 JavaBean 对象的属性赋值
		PropertyDescriptor[] propertyDescriptors = beanInfo
				.getPropertyDescriptors();
		for (int i = 0; i < propertyDescriptors.length; i++) {
			PropertyDescriptor descriptor = propertyDescriptors[i];
			String propertyName = descriptor.getName();

			if (map.containsKey(propertyName)) { // 下面一句可以 try 起来，这样当一个属性赋值失败的时候就不会影响其他属性赋值。
				Object value = map.get(propertyName);
				// Null values and empty maps are skipped, so the property keeps the value the
				// constructor gave it.
				if(null == value || (value instanceof Map && ((Map)value).size()==0)){
					continue;
				}
				Object[] args = new Object[1];
				args[0] = value;
				try {
					Class[] paramClassType = descriptor.getWriteMethod().getParameterTypes();
					// For example, an Address-typed setter given a Map value receives
					// convertMap2Bean(Address.class, map). A List or Map parameter counts as
					// basic, so the raw value is passed through.
					if(!isBasicType(paramClassType[0]) && !paramClassType[0].isPrimitive()){
						if(value instanceof Map){
							args[0] = convertMap2Bean(paramClassType[0], (Map)value);
						}
					}
					if(null != descriptor.getWriteMethod()) {
						// For a primitive double, Class.toString() yields "double", so "3.5" or
						// 3.5f both become the double 3.5.
						if ("double".equals(paramClassType[0].toString())) {
							args[0] = Double.parseDouble(value.toString());
						} else if ("String".equals(paramClassType[0]
								.getSimpleName())) {
							args[0] = value.toString();
						} else if ("long".equals(paramClassType[0]
								.getSimpleName())) {
							args[0] = Long.parseLong(value.toString());
						}else if (("int".equals(paramClassType[0]
								.getSimpleName()))||("Integer".equals(paramClassType[0]
										.getSimpleName()))) {
							// Both int and Integer parameters go through parseInt, so "42" becomes
							// 42. "42.0" throws, the exception is caught, and the property stays
							// unset.
							args[0] = Integer.parseInt(value.toString());
						}else if("java.util.Date".equals(paramClassType[0].getName())){
							if(value instanceof java.util.Date){
								args[0] = value;
							}else if(value != null && value.toString().indexOf(":") != -1){
								args[0] = DateUtils.parseDateTime(value.toString());
							}else if(!value.toString().isEmpty()){
								args[0] = DateUtils.parseDate(value.toString());
							}
						}
						descriptor.getWriteMethod().invoke(obj, args);
					}
				} catch (Exception e) {
					
				}
			}
		}
		return obj;
	}

	/**
	 * Every property except "class" is read, so each one needs a getter. Null results are stored
	 * as "", so the map never holds null values.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map convertBean2Map(Object bean)
			throws IntrospectionException, IllegalAccessException,
			InvocationTargetException {
		Class type = bean.getClass();
		Map returnMap = new HashMap();
		BeanInfo beanInfo = Introspector.getBeanInfo(type);

		PropertyDescriptor[] propertyDescriptors = beanInfo
				.getPropertyDescriptors();
		for (int i = 0; i < propertyDescriptors.length; i++) {
			PropertyDescriptor descriptor = propertyDescriptors[i];
			String propertyName = descriptor.getName();
			if (!propertyName.equals("class")) {
				Method readMethod = descriptor.getReadMethod();
				Object result = readMethod.invoke(bean);
				if (result != null) {
					returnMap.put(propertyName, result);
				} else {
					returnMap.put(propertyName, "");
				}
			}
		}
		return returnMap;
	}

	/**
	 * @param obj
	 *            必须包含class信息给map
	 */
	public static Object map2JavaBean(Map obj) {
		// Takes the class name from the "classType" entry. If that entry is missing, the
		// overload's fallback finds nothing either, and Class.forName fails. The failure is
		// caught, and null is returned.
		String className = (String) obj.get("classType");
		Object obj2 = map2JavaBean(obj, className);
		return obj2;
	}
	
	/**
	 * A null or empty className falls back to the map's "classType". Any failure is printed and
	 * returns null instead of throwing.
	 */
	public static Object map2JavaBean(Map obj, String className) {
		if( className == null || "".equals(className)){
			className = (String) obj.get("classType");
		}
		Class c1 = null;
		Object obj2 = null;
		try {
			c1 = Class.forName(className);
			obj2 = convertMap2Bean(c1, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj2;
	}

	/**
     * 是否基本数据类型
     * @param obj
     * 类型
     */
    @SuppressWarnings("rawtypes")
    private static boolean isBasicType(Class obj) {
        // Matching is by identity, so only these exact classes count. An ArrayList or HashMap
        // parameter is not basic. Primitives are absent here and are checked separately by the
        // caller.
        List<Class> classList = new ArrayList<Class>();
        classList.add(Integer.class);
        classList.add(Character.class);
        classList.add(Double.class);
        classList.add(Long.class);
        classList.add(Short.class);
        classList.add(Boolean.class);
        classList.add(Float.class);
        classList.add(String.class);
        classList.add(List.class);
        classList.add(Map.class);
        classList.add(Set.class);
        boolean flag = false;
        for (Class basicClass : classList) {
            if (basicClass == obj) {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
