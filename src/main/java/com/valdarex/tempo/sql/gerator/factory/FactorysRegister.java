package com.valdarex.tempo.sql.gerator.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlPFactory;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlVFactory;
import com.valdarex.tempo.sql.gerator.factory.oracle.OraclePFactory;
import com.valdarex.tempo.sql.gerator.factory.oracle.OracleVFactory;
import com.valdarex.tempo.sql.gerator.factory.sqlserver.SqlServerPFactory;
import com.valdarex.tempo.sql.gerator.factory.sqlserver.SqlServerVFactory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按数据源类型登记 SQL 生成工厂: 物理层(P)与逻辑层(V)各一个类. 内置 mysql、oracle、sqlserver,
 * 其余类型由数据源插件(DataSourcePlugin)登记. 类型不分大小写.
 */
public class FactorysRegister {

    private static final Map<String, Class<? extends IFactoryBase>> P_FACTORYS = new ConcurrentHashMap<String, Class<? extends IFactoryBase>>();
    private static final Map<String, Class<? extends IFactoryBase>> V_FACTORYS = new ConcurrentHashMap<String, Class<? extends IFactoryBase>>();

    static {
        P_FACTORYS.put("mysql", MysqlPFactory.class);
        V_FACTORYS.put("mysql", MysqlVFactory.class);
        P_FACTORYS.put("oracle", OraclePFactory.class);
        V_FACTORYS.put("oracle", OracleVFactory.class);
        P_FACTORYS.put("sqlserver", SqlServerPFactory.class);
        V_FACTORYS.put("sqlserver", SqlServerVFactory.class);
    }

    public static void regeditPFactory(String type, Class<? extends IFactoryBase> factoryClass) throws SqlGeneratorException {
        regedit(P_FACTORYS, type, factoryClass);
    }

    public static void regeditVFactory(String type, Class<? extends IFactoryBase> factoryClass) throws SqlGeneratorException {
        regedit(V_FACTORYS, type, factoryClass);
    }

    /**
     * 新建该类型的物理层工厂
     */
    public static IFactoryBase getPFactory(String type) throws SqlGeneratorException {
        return create(P_FACTORYS, type);
    }

    /**
     * 新建该类型的逻辑层工厂
     */
    public static IFactoryBase getVFactory(String type) throws SqlGeneratorException {
        return create(V_FACTORYS, type);
    }

    private static void regedit(Map<String, Class<? extends IFactoryBase>> factorys, String type,
            Class<? extends IFactoryBase> factoryClass) throws SqlGeneratorException {
        if (type == null || type.trim().isEmpty()) {
            throw new SqlGeneratorException("数据源类型不能为空");
        }
        if (factoryClass == null) {
            throw new SqlGeneratorException("数据源类型" + type + "的SQL翻译Factory不能为空");
        }
        factorys.put(type.trim().toLowerCase(Locale.ROOT), factoryClass);
    }

    private static IFactoryBase create(Map<String, Class<? extends IFactoryBase>> factorys, String type)
            throws SqlGeneratorException {
        Class<? extends IFactoryBase> factoryClass = type == null ? null : factorys.get(type.trim().toLowerCase(Locale.ROOT));
        if (factoryClass == null) {
            throw new SqlGeneratorException("没有注册数据源类型" + type + "的SQL翻译Factory");
        }
        try {
            IFactoryBase factory = factoryClass.getDeclaredConstructor().newInstance();
            factory.setDbType(type.trim());
            return factory;
        } catch (ReflectiveOperationException e) {
            throw new SqlGeneratorException("创建SQL翻译Factory失败: " + factoryClass.getName(), e);
        }
    }
}
