package com.valdarex.tempo.datasource.adapter;

import com.valdarex.tempo.datasource.adapter.impl.ModelAdapter;
import com.valdarex.tempo.datasource.adapter.impl.MySqlAdapter;
import com.valdarex.tempo.datasource.adapter.impl.OracleAdapter;
import com.valdarex.tempo.datasource.adapter.impl.SQLServerAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按数据源类型登记与给出适配器. 内置 mysql、oracle、sqlserver 与模型中心(mmodel), 其余类型由
 * 数据源插件(DataSourcePlugin)登记. 类型不分大小写; 每种类型一个适配器实例.
 */
public class DsAdapterFactory {

	private static final Map<String, IDsAdapter> ADAPTERS = new ConcurrentHashMap<String, IDsAdapter>();

	static {
		ADAPTERS.put(DBInfoUtil.DB_TYPE_MYSQL, new MySqlAdapter());
		ADAPTERS.put(DBInfoUtil.DB_TYPE_ORACLE, new OracleAdapter());
		ADAPTERS.put(DBInfoUtil.DB_TYPE_SQLSERVER, new SQLServerAdapter());
		ADAPTERS.put(DBInfoUtil.DB_TYPE_MMODEL, new ModelAdapter());
	}

	private static String key(String type) {
		return type == null ? null : type.trim().toLowerCase(Locale.ROOT);
	}

	/** 登记一种类型的适配器(替换同名的); 适配器类要有公开的无参构造 */
	@SuppressWarnings("deprecation")
	public static void regeditAdapter(String type, Class<? extends IDsAdapter> adapterClass)
			throws InstantiationException, IllegalAccessException {
		if (type == null || type.trim().isEmpty() || adapterClass == null) {
			throw new InstantiationException("Datasource type and adapter class are required: " + type);
		}
		ADAPTERS.put(key(type), adapterClass.newInstance());
	}

	public static boolean isSupport(String type) {
		return type != null && ADAPTERS.containsKey(key(type));
	}

	/** 该类型的适配器; 类型未登记时抛出 IllegalArgumentException */
	public static IDsAdapter getDsAdapter(String type) {
		IDsAdapter adapter = type == null ? null : ADAPTERS.get(key(type));
		if (adapter == null) {
			throw new IllegalArgumentException("Do not support datasource type: " + type);
		}
		return adapter;
	}

	/**
	 * 连接数据源所用的适配器: 模型中心推送的数据源(isModel)经模型驱动连接, 用 mmodel 的适配器;
	 * 其余用其类型的适配器.
	 */
	public static IDsAdapter getDsAdapter(DataSourceModel dataSource) {
		if (dataSource.isModel()) {
			return getDsAdapter(DBInfoUtil.DB_TYPE_MMODEL);
		}
		return getDsAdapter(dataSource.getType());
	}

	/**
	 * 数据源背后数据库的适配器(地址、校验语句、元数据、SQL 方言): 模型中心的数据源为其源库的类型.
	 */
	public static IDsAdapter getDsOriginAdapter(DataSourceModel dataSource) {
		String type = dataSource.getType();
		if (DBInfoUtil.DB_TYPE_MMODEL.equals(key(type))) {
			type = DBInfoUtil.getModelOriginType(dataSource);
		}
		return getDsAdapter(type);
	}
}
