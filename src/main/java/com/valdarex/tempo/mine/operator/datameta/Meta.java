package com.valdarex.tempo.mine.operator.datameta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 列属性集合，每列的信息保存在Attributes中
 */
public class Meta implements Cloneable, Serializable {

    /** serialVersionUID. */
    private static final long serialVersionUID = 1787870628898690875L;

    /** attributes. */
    private Map<String, Attribute> attributes = new HashMap<String, Attribute>();

    /**
     * Gets attributes.
     *
     * @return the attributes
     */
    public Map<String, Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Contain.
     *
     * @param name
     *            the attribute name
     * @return true if no attribute with this name exists
     */
    public boolean contain(String name) {
        // Returns true only when the name is absent.
        if (!attributes.containsKey(name))
            return true;

        return false;
    }

    /**
     * remove Attribute.
     *
     * @param name
     *            ：name of the attribute that would be removed.
     * @return the attribute that removed.
     */
    public Attribute removeAttribute(String name) {
        return attributes.remove(name);
    }

    /**
     * get Attribute.
     *
     * @param name
     *            ：name of the attribute.
     * @return the attribute.
     */
    public Attribute getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * add Attribute.
     *
     * @param attribute the attribute to add
     */
    public void addAttribute(Attribute attribute) {
        // A duplicate name is ignored silently; the first attribute stays.
        if (!attributes.containsKey(attribute.getName())) {
            attributes.put(attribute.getName(), attribute);
        }
    }

    /**
     * 添加第index列.
     *
     * @param attribute 待加入属性.
     */
    public void addAttributeWithIndex(Attribute attribute) {
        // Gives the new attribute the largest existing index plus one, or 0 when empty. For
        // indices 0, 2, 5 it gets 6; for a lone 0 it gets 1, which is why isEmpty is tracked. The
        // attribute passed in is modified.
        if (!attributes.containsKey(attribute.getName())) {
            int indexMax = 0;
            Iterator<Attribute> iter = attributes.values().iterator();
            Boolean isEmpty = true;
            while (iter.hasNext()) {
                isEmpty = false;
                int indexTmp = iter.next().getIndex();
                if (indexTmp > indexMax) {
                    indexMax = indexTmp;
                }
            }
            if (!isEmpty) {
                indexMax += 1;
            }
            attribute.setIndex(indexMax);
            attributes.put(attribute.getName(), attribute);
        }
    }

    /**
     * 转换type from attributes.
     *
     * @param name
     *            name of the attribute which type would be modified.
     * @param newType
     *            new type of this attribute.
     * @return meta this
     */
    public Meta convertType(String name, String newType) {
        // Throws NullPointerException if no attribute has this name.
        attributes.get(name).setType(newType);
        return this;
    }

    /**
     * 重命名属性.
     * @param oldname old name.
     * @param newname new name.
     * @return Meta.
     */
    public Meta rename(String oldname, String newname) {
        // The attribute must be read under the old key before that key is removed. An absent
        // oldname throws NullPointerException.
        attributes.get(oldname).setName(newname);
        Attribute attr = attributes.remove(oldname);
        attributes.put(newname, attr);
        return this;
    }

    /**
     * 重命名Label.
     * @param oldlable old Label.
     * @param newlable new Label.
     * @return Meta.
     */
    public Meta relable(String oldlable, String newlable) {
        // Case-insensitive and applied to every match. An attribute with a null label throws
        // NullPointerException.
        for (Map.Entry<String, Attribute> attr : attributes.entrySet()) {
            if (attr.getValue().getLabel().equalsIgnoreCase(oldlable)) {
                attr.getValue().setLabel(newlable);
            }
        }
        return this;
    }

    /**
     * 设置Role.
     * @param attrName attrName.
     * @param newrole new role.
     * @return Meta.
     */
    public Meta setRole(String attrName, String newrole) {
        // Matches on the attribute's own name, case-insensitively, not on the map key, and updates
        // every match.
        for (Map.Entry<String, Attribute> attr : attributes.entrySet()) {
            if (attr.getValue().getName().equalsIgnoreCase(attrName)) {
                attr.getValue().setRole(newrole);
            }
        }
        return this;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(Map<String, Attribute> attributes) {
        // The map is stored as given, not copied.
        this.attributes = attributes;
    }

    /**
     * Deep copy of each attribute. A null or empty map yields a Meta with a fresh empty map.
     */
    @Override
    public Meta clone() throws CloneNotSupportedException {
        Meta meta = new Meta();
        if (this.attributes != null && this.attributes.size() > 0) {
            Map<String, Attribute> attrs = new HashMap<>();
            for (Map.Entry<String, Attribute> entity : this.attributes.entrySet()) {
                attrs.put(entity.getKey(), entity.getValue().clone());
            }
            meta.setAttributes(attrs);
        }
        return meta;
    }

}
