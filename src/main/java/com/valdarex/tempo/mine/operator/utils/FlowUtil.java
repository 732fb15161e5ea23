/*
 * Helpers for flows: a readable duration string, json-lib round trips of insight nodes and insight
 * data, reflective field access, and merging two insight objects into a generated bean. A last
 * helper finds the datamine operator's alias in sub-process XML. mergeInsight relies on the
 * reflection helpers, since copyBeanValue reads fields with getValue and writes them into a cglib
 * BeanMap.
 */
package com.valdarex.tempo.mine.operator.utils;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.operator.insight.DatasetInsightData;
import com.valdarex.tempo.mine.operator.insight.InsightData;
import com.valdarex.tempo.mine.operator.insight.InsightNode;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.cglib.beans.BeanGenerator;
import org.springframework.cglib.beans.BeanMap;
import org.xml.sax.SAXException;

/**
 * 工具类
 *
 */
public class FlowUtil {
    /**
     * 格式化运算时间
     * @param duration
     * @return
     */
    public static String formatExecuteDuration(long duration) {
        // Days, hours and minutes come from whole seconds, but the seconds part is counted in
        // tenths: duration/100 mod 600 gives the tenths within the current minute. For example,
        // 3725300 ms gives 1 小时 2 分 5.3 秒 with a trailing space.
        long seconds = duration / 1000;
        String fmt = "";
        long tmp = seconds / 86400;
        if (tmp > 0) {
            fmt += tmp + " 天 ";
        }
        tmp = (seconds % 86400);
        tmp = tmp / 3600;
        if (tmp > 0) {
            fmt += tmp + " 小时 ";
        }
        tmp = seconds % 3600;
        tmp = tmp / 60;

        if (tmp > 0) {
            fmt += tmp + " 分 ";
        }

        tmp = duration / 100;
        tmp = tmp % 600;
        double sec = tmp / 10.0;
        if (sec > 0.0) {
            fmt += sec + " 秒 ";
        } else if (fmt.isEmpty()) {
            // When nothing else was written, the raw duration in milliseconds is shown.
            fmt = duration + " 毫秒";
        }
        return fmt;
    }

    /**
     * 将insight和node压缩成白板节点
     * @return
     */
    public static String zip(InsightNode node) {
        JSONObject json = JSONObject.fromObject(node);
        return json.toString();
    }

    /**
     * 将白板节点解压insight和node
     * @return
     */
    public static Object unZip(String object, Class<? extends InsightNode> cls) {
        // json-lib builds an instance of cls from the JSON text, the reverse of zip(InsightNode);
        // the caller casts the returned Object.
        JSONObject json = JSONObject.fromObject(object);
        return JSONObject.toBean(json, cls);
    }

    public static String zip(InsightData iData) throws JSONException {
        JsonConfig config = new JsonConfig();
        // Ignoring json-lib's default excludes means properties it normally leaves out, such as
        // class, are written too.
        config.setIgnoreDefaultExcludes(true);
        JSONObject json = null;

        try {
            json = JSONObject.fromObject(iData, config);
        } catch (JSONException e) {
            // For a NaN or infinite value the ALG-E113 stack trace is printed and the error rethrown.
            if(e.getMessage().indexOf("JSON does not allow non-finite numbers") == -1){
                // Any other JSONException is rethrown as a new one that carries only the message,
                // without the original cause.
                throw new JSONException(e.getMessage());
            }

            MineException e1 = new MineException();
            e1.setCode("ALG-E113");

            try {
                throw e1;
            } catch (MineException e2) {
                e2.printStackTrace();
            }
            throw e;
        }
        return json.toString();
    }

    /**
     * 取出对象属性值
     * @param o
     * @param name
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object o, String name) {
        // Looks only at fields declared on the runtime class of o, not inherited ones, and o must
        // not be null. A missing field prints to stderr and any other reflection error prints a
        // stack trace; both return null.
        return (T) getValue(o, o.getClass(), name);
    }

    /**
     * 取出对象属性值
     * @param o
     * @param clazz
     * @param name
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object o, Class<?> clazz, String name){
        try {
            Field f = clazz.getDeclaredField(name) ;
            f.setAccessible( true );
            T rt = (T) f.get(o);
            f.setAccessible( false );
            return rt;
        } catch (NoSuchFieldException e) {
            System.err.println(e.getLocalizedMessage() + " : " + name);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置对象属性值
     * @param o
     * @param name
     * @param value
     */
    public static void setValue(Object o, String name, Object value){
        // As in getValue, only fields declared directly on o's runtime class can be set. A missing
        // field, a wrong value type or any other failure prints a stack trace and leaves o
        // unchanged.
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible( true );
            f.set(o, value);
            f.setAccessible( false );

        } catch (NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Walks from the bean's class up to Object and puts every declared field, static ones
     * included, into beaMap. Subclass fields go in first, so when a superclass declares a field of
     * the same name, its value is the one left in the map.
     */
    private static void copyBeanValue(BeanMap beaMap, InsightData bean){
        Class<?> clazz = bean.getClass();
        while (clazz != Object.class){
            Field[] fileds = clazz.getDeclaredFields();
            for(Field f : fileds){
                beaMap.put(f.getName(), getValue(bean, clazz, f.getName()));
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Returns end itself when model is null. Otherwise cglib builds a subclass of model's class
     * with one extra property per field declared on DatasetInsightData. It copies end's fields and
     * then model's, so for a name present in both, model's value is kept.
     */
    public static InsightData mergeInsight(InsightData model, DatasetInsightData end)
    {
        if (model == null) {
            return end;
        }
        BeanGenerator generator = new BeanGenerator();
        generator.setSuperclass(model.getClass());
        Field[] fs = DatasetInsightData.class.getDeclaredFields();
        for(Field f : fs){
            generator.addProperty(f.getName(), f.getType());
        }
        InsightData insight = (InsightData) generator.create();
        BeanMap beaMap = BeanMap.create(insight);
        if(end != null) {
            copyBeanValue(beaMap, end);
        }
        copyBeanValue(beaMap, model);
        return insight;
    }


    public static String getSubProcessChildNodeLabel(String subProcessXML) throws DocumentException {
        // external entities and DTDs are not resolved
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // The SAXException from setFeature is wrapped so callers handle only
            // DocumentException.
            throw new DocumentException(e);
        }
        Document doc = reader.read(new StringReader(subProcessXML));
        Element rootEl =  doc.getRootElement();
        // Only direct operator children of the root are checked. The first with type datamine
        // supplies the result, which is null when none matches, and a matching element must have
        // an alias attribute.
        List list = rootEl.elements("operator");
        String nodeLabel = null;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Element ele = (Element)iter.next();
            Attribute attr = ele.attribute("type");
            if(attr != null && attr.getValue().equals("datamine")){
                nodeLabel = ele.attribute("alias").getValue();
                break;
            }
        }
        return nodeLabel;
    }
}
