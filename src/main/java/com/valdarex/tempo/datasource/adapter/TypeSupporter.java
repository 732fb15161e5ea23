package com.valdarex.tempo.datasource.adapter;

import com.valdarex.tempo.datasource.utils.DBInfoUtil;

import java.sql.Types;

/**
 * 默认的类型转换: 布尔、整数、小数、日期时间、大文本、字符; 二进制等其余类型不支持.
 */
public class TypeSupporter implements ITypeSupporter {

	private static final TypeSupporter DEFAULT = new TypeSupporter();

	public static ITypeSupporter getDefault() {
		return DEFAULT;
	}

	@Override
	public boolean isSupportType(Integer jdbcType) {
		return convert(jdbcType) != null;
	}

	@Override
	public String convert(Integer jdbcType) {
		if (jdbcType == null) {
			return null;
		}
		switch (jdbcType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return DBInfoUtil.DATA_TYPE_BOOL;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return DBInfoUtil.DATA_TYPE_INT;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return DBInfoUtil.DATA_TYPE_DOUBLE;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DBInfoUtil.DATA_TYPE_DATE;
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return DBInfoUtil.DATA_TYPE_TEXT;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return DBInfoUtil.DATA_TYPE_STRING;
		default:
			return null;
		}
	}
}
