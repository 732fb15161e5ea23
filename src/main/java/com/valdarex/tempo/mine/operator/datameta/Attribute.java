/*
 * Metadata for one column: name, label, type string, role string, column index, output type, and
 * an optional nested Meta for vector columns. The static constants give the known roles and types.
 * META_TYPES_SET holds the type names that AttributeUtil accepts when it parses metadata; any
 * other type raises DataTypeNotFound there.
 */
package com.valdarex.tempo.mine.operator.datameta;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 一列属性的信息，有name，label，type，role
 */
public class Attribute implements Serializable, Cloneable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -8177895236477604486L;

    /**
     * The name is also the key under which Meta stores the attribute; Meta.rename changes both
     * together.
     */
    private String name;
    private String label;
    private String type;
    private String role;

    /**
     * 输出类型
     */
    public enum OutputType {
        /** 默认 */
        DEFAULT,
        /** 静默 */
        SILENT;
    }

    /**
     * Starts as DEFAULT, and the constructors do not change it; clone copies it.
     */
    private OutputType outPutType = OutputType.DEFAULT;

    /**
     * tempo向量 meta
     */
    private Meta tempoVectorMeta;

    /** 列索引 */
    private int index = 0;

    /** 列role值-正常可放入模型, 特征列默认role */
    public static final String ROLE_REGULAR = "regular";

    /** 列role值-标签列, 目标列 */
    public static final String ROLE_LABEL = "label";

    /** 列role值-预测列 */
    public static final String ROLE_PREDICTION = "prediction";

    /** 列role值-概率列 */
    public static final String ROLE_PROBABILITY = "probability";

    /** 列role值-文本, 输入不放入模型, 后续要做处理*/
    public static final String ROLE_TEXT = "text";

    /** 列role值-主键，ID类，不能放模型，但需直接放到下一步输出 */
    public static final String ROLE_ID = "id";

    /** 列role值-分词结果列*/
    public static final String ROLE_WORDSEG = "wordseg";

    /** 数据类型: 定长整型 */
    public static final String TYPE_INT = "INT";
    /** 数据类型: 双精度浮点型 */
    public static final String TYPE_DOUBLE = "DOUBLE";
    /** 数据类型: 定点数 */
    public static final String TYPE_DECIMAL = "DECIMAL";
    /** 数据类型: 单精度浮点型 */
    public static final String TYPE_FLOAT = "FLOAT";
    /** 数据类型: 长整型 */
    public static final String TYPE_LONG = "LONG";
    /** 数据类型: 字符串(可索引，检索) */
    public static final String TYPE_STRING = "STRING";
    /** 数据类型: 时间戳 */
    public static final String TYPE_TIMESTAMP = "TIMESTAMP";
    /** 数据类型: 文本(不可索引，检索) */
    public static final String TYPE_TEXT = "TEXT";
    /** 数据类型: 日期加时间 */
    public static final String TYPE_DATETIME = "DATETIME";
    /** 数据类型: TEMPO VECTOR */
    public static final String TYPE_TEMPO_VECTOR = "TEMPO_VECTOR";
    /** TEMPO VECTOR 前缀 */
    public static final String TEMPO_VECTOR_PREFIX = "TEMPOV_";
    /** 元数据支持的类型 */
    public static final HashSet<String> META_TYPES_SET = new HashSet<String>();

    static {
        // TYPE_DECIMAL is defined above but is not added here, so a membership check on the set
        // does not accept "DECIMAL".
        META_TYPES_SET.add(TYPE_INT);
        META_TYPES_SET.add(TYPE_DOUBLE);
        META_TYPES_SET.add(TYPE_FLOAT);
        META_TYPES_SET.add(TYPE_STRING);
        META_TYPES_SET.add(TYPE_TIMESTAMP);
        META_TYPES_SET.add(TYPE_LONG);
        META_TYPES_SET.add(TYPE_TEXT);
        META_TYPES_SET.add(TYPE_TEMPO_VECTOR);
        META_TYPES_SET.add(TYPE_DATETIME);
    }

    /**
     * Leaves tempoVectorMeta null and outPutType at DEFAULT.
     */
    public Attribute(String name, String label, String type, String role, int index) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.role = role;
        this.index = index;
    }

    /**
     * Keeps the vectorMeta reference as passed; only clone makes a separate copy.
     */
    public Attribute(String name, String label, String type, String role, int index, Meta vectorMeta) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.role = role;
        this.index = index;
        this.tempoVectorMeta = vectorMeta;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Meta.addAttributeWithIndex overwrites this value with one past the highest index already in
     * the Meta, or 0 if the Meta is empty.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Attribute clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling super.clone. The strings are shared, which is
        // safe because they are immutable.
        Attribute attr = new Attribute(this.getName(), this.getLabel(), this.getType(), this.getRole(),
                this.getIndex());
        attr.setOutPutType(this.outPutType);
        // A nested vector Meta is copied through Meta.clone, which clones each of its attributes
        // in turn, so the copy shares no Attribute or Meta objects; a null Meta stays null.
        if(this.getTempoVectorMeta()!=null){
            Meta meta = this.getTempoVectorMeta().clone();
            attr.setTempoVectorMeta(meta);
        }
        return attr;
    }

    public Meta getTempoVectorMeta() {
        return tempoVectorMeta;
    }

    public void setTempoVectorMeta(Meta tempoVectorMeta) {
        this.tempoVectorMeta = tempoVectorMeta;
    }

    public OutputType getOutPutType() {
        return outPutType;
    }

    public void setOutPutType(OutputType outPutType) {
        this.outPutType = outPutType;
    }
}
