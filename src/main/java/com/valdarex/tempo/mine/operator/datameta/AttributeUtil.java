package com.valdarex.tempo.mine.operator.datameta;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.operator.exception.DataTypeNotFound;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.List;

/**
 * attribute utils class.
 *
 */
public class AttributeUtil {

    /**
     * extactAttributeFromFormatString. 从元数据格式化字符串中提取列属性。
     *
     * @param index column index
     * @param meta name, label, type and optional role
     * @return the attribute
     * @throws MineException if fewer than three values are given
     * @throws DataTypeNotFound if the type is not supported
     */
    public static Attribute extactAttributeFromFormatString(int index, List<String> meta) throws MineException, DataTypeNotFound {
        // Name, label and type are required; the role is optional.
        if (meta.size() < 3) {
            throw new MineException("too less attibutes in meta：" + meta);
        }
        Attribute attbuteObj = extractAttributeFormArray(index, meta);
        return attbuteObj;
    }

    /**
     * extractAttributeFormArray.
     *
     * @param index column index
     * @param values name, label, type and optional role
     * @return the attribute
     * @throws MineException if the values are illegal
     * @throws DataTypeNotFound if the type is not supported
     */
    @SuppressWarnings("rawtypes")
	public static Attribute extractAttributeFormArray(int index, List<String> values) throws MineException, DataTypeNotFound {
        Attribute attbuteObj = null;
        // The type is checked before the size. Called directly with fewer than three values,
        // get(2) throws IndexOutOfBoundsException rather than a MineException.
        if (!Attribute.META_TYPES_SET.contains(values.get(2))) {
            throw new DataTypeNotFound(values.get(2));
        }
        // Values after the fourth are ignored; exactly three values give a null role.
        if (values.size() >= 4) {
            attbuteObj = new Attribute(values.get(0), values.get(1), values.get(2), values.get(3), index);
        } else if (values.size() == 3) {
            attbuteObj = new Attribute(values.get(0), values.get(1), values.get(2), null, index);
        } else {
            throw new MineException("Illegal meta values : " + Arrays.toString(values.toArray()));
        }
        return attbuteObj;
    }

}
