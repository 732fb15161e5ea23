package com.valdarex.tempo.jpa.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.dialect.Dialect;

public interface IBaseDao<T,ID extends Serializable>{
	
	/**
	 * 保存实体
	 * @param entity 实体对象
	 * @return 返回主键值
	 */
	public <E> E save(E entity);
	  
	
	/**
	 * HQL 删除
	 * @param hql HQL语句
	 * @return
	 */
	public  int delete(String hql);
	
	/**
	 * HQL 带参数删除
	 * @param hql HQL语句
	 * @param param 参数
	 * @return
	 */
	public int delete(String hql, Object param);
	
	/**
	 * HQL 带参数删除
	 * @param hql HQL语句
	 * @param params 参数数组
	 * @return
	 */
	public int delete(String hql,Object[] params);
	
	
	/**
	 * 删除实体
	 * @param entity 实体对象
	 */
	public void delete(Object entity);
	
	/**
	 * 查询一条记录
	 * @param hql HQL语句
	 * @return 返回T类型对象
	 */
	public T get(String hql);
	
	
	/**
	 * 查询一条记录含有一个参数
	 * @param hql HQL语句，带有一个参数
	 * @param param 参数值，一个参数值
	 * @return 返回T类型对象
	 */
	public T get(String hql,Object param);
	
	/**
	 * 查询一条记录含有参数
	 * @param hql HQL语句，带有多个参数
	 * @param params 参数值，参数数组
	 * @return 返回T类型对象
	 */
	public T get(String hql, Object[] params);
	
	
	/**
	 * 更新实体
	 * @param entity 实体数据
	 * @return
	 */
	public <E> E update(E entity);

	/**
	 * 更新
	 * @param hql HQL语句
	 * @return
	 */
	public int update(String hql);
	
	/**
	 * HQL 带参数更新
	 * @param hql HQL语句
	 * @param param 参数
	 * @return
	 */
	public int update(String hql, Object param);
	
	/**
	 * HQL 带参数更新
	 * @param hql HQL语句
	 * @param params 参数数组
	 * @return
	 */
	public int update(String hql,Object... params);
	
	/**
	 * 更新或保存
	 * @param entity
	 * @return
	 */
	
	public int saveOrUpdate(Object entity);
	
	/**
	 * 合并实体数据
	 * @param entity 实体数据
	 * @return
	 */
	public int merge(Object entity);

	
	/**
     * Hql查询，直接返回一个列表
     *
     * @param hql
     *            需要查询的Hql语句
     * @return 实体list
     */
    List<T> list(String hql);
	
	/**
	 * list重载方法,支持参数拼装
	 * @param hql HQL语句
	 * @param params 参数数据
	 * @return 请参考
	 * @see #list(String hql)
	 */
	public List<T>  list(String hql,Object... params);
	
	
	
	  /**
     * load方法，需要load一个实体对象时使用
     *
     * @param id 主键
     * @return 实体对象
     */
	public T loadById(String id);
	 
    
	  /**
     * 根据id 获取对象
     *
     * @param id 主键
     * @return 实体对象
     */
    public T getById(String id);
    
    /**
     * 查询 in列表
     * @param hql hql or sql
     * @param value 对应查询的值
     * @return 对象列表
     */
    public List<T> listIn(String hql, Object[] value);
    
    /**
     *  summary: 统计数量
     *
     *  @param hql  HQL语句
     *  @return 记录数
     */
    public long count(String hql);

    /**
     * 带参数的统计
     *
     * @param hql  HQL语句
     * @param params hql语句的参数
     * @return 记录数
     */
    public long count(String hql, Object[] params);

	/**
	 *  summary: countByNativeSQL
	 *
	 *  @param sql 原生的sql
	 *  @return 记录数
	 */
	public long countByNative(String sql);
	
	/**
	 *  summary: countByNativeSQL
	 *
	 *  @param sql 原生的sql
	 *  @param params 参数数组
	 *  @return 记录数
	 */
	public long countByNative(String sql, Object[] params);
    
    
	/**
     * 分页查询
     * @param hql
     * @param params
     * @param pageAble 分页参数
     * @return
     */
    public GridView list(String hql, Object[] params, PageAble pageAble);
    
    /**
     * list重载方法（不会进行count查询）
     * @param hql
     * @param params
     * @param pageAble 分页参数
     * @return
     */
    public GridView listNoCount(String hql, Object[] params, PageAble pageAble);
    
    /**
	 * 根据指定的原生的sql查询,直接返回一个列表,
	 * 每一项都是一个 MAP结构对象 即每个列名 对应相应的值
	 * 
	 * @param sql
	 *            需要查询的sql语句
	 * @return 实体list
	 */
    @Deprecated
    List<Map<String, Object>> findByNativeSQL(String sql);
    
	/**
	 * 根据指定的原生的sql查询,直接返回一个列表,
	 * @param sql 原生的sql查询语句
	 * @param param 查询的定位参数
	 * @return
	 */
    @Deprecated
	List<Map<String, Object>>findByNativeSQL(String sql, final Object param);
	
	/**
	 * 根据指定的原生的sql查询,返回一个列表,
	 * @param sql 原生的sql查询语句
	 * @param values 查询参数数组
	 * @return
	 */
    @Deprecated
	List<Map<String, Object>>  findByNativeSQL(String sql, final Object[] values);
	
	/**
	 * 根据指定的原生的sql分页查询
	 * @param sql 原生的sql查询语句
	 * @param values 查询参数数组
	 * @param pageAble 分页参数
	 * @return
	 */
    @Deprecated
	GridView findByNativeSQL(String sql, Object[] values,PageAble pageAble);
	
	/**
	 * 查询一条记录(原生sql)
	 * @param sql 原生sql查询语句
	 * @return 返回Map类型对象
	 */
    @Deprecated
	Map<String, Object> findOneByNativeSQL(String sql);
	
	/**
	 * 查询一条记录(原生sql)
	 * @param sql 原生sql查询语句
	 * @param value 参数 一个的参数
	 * @return 返回Map类型对象
	 */
    @Deprecated
	Map<String, Object> findOneByNativeSQL(String sql, Object value);
	
	/**
	 * 查询一条记录(原生sql)
	 * @param sql 原生sql查询语句
	 * @param values 参数 参数数组
	 * @return 返回Map类型对象
	 */
    @Deprecated
	Map<String, Object> findOneByNativeSQL(String sql,Object[] values);
	
	/**
	 * 查询一条记录(原生sql)
	 * @param sql 原生sql查询语句
	 * @param clazz 返回对象类型
	 * @return 返回指定的T类型对象
	 */
    @Deprecated
	T findOneByNativeSQLToBean(String sql,Class<T> clazz);
	
	/**
	 * 查询一条记录(原生sql)，只有一个参数
	 * @param sql 原生sql查询语句
	 * @param param 参数对象
	 * @param clazz 返回对象类型
	 * @return 返回指定的T类型对象
	 */
    @Deprecated
	T  findOneByNativeSQLToBean(String sql,Object param,Class<T> clazz);  
	
	/**
	 * 查询一条记录(原生sql)多个参数
	 * @param sql 原生sql查询语句
	 * @param values 对应的多个参数
	 * @param clazz 返回对象类型
	 * @return 返回指定的T类型对象
	 */
    @Deprecated
	T  findOneByNativeSQLToBean(String sql,Object[] values, Class<T> clazz);
	
	/**
	 * 查找原生sql列表,返回Map结构对象
	 * Map为每列名 对应相应的值 
	 * 
	 * @param sql 原生sql查询语句
	 * @param params 查询参数
	 * @return
	 */
    @Deprecated
	List<Map<String, Object>> findByNativeSQL(String sql, Map<String,Object> params);
	
	/**
	 * 查找原生sql列表,返回相应对象列表
	 * 
	 * @param sql 原生sql查询语句
	 * @param params 查询参数Map
	 * @param clazz 返回对象类型
	 * @return 返回指定的T类型对象列表
	 */
    @Deprecated
	List<T> findByNativeSQLToBean(String sql,Map<String,Object> params, Class<T> clazz);

	/**
	 * 查找原生sql列表,返回相应对象列表
	 * 
	 * @param sql 原生sql查询语句
	 * @param values 查询参数数组
	 * @param clazz 返回对象类型
	 * @return 返回指定的T类型对象列表
	 */
    @Deprecated
	List<T> findByNativeSQLToBean(String sql,Object[] values, Class<T> clazz);
	
	/**
	 * 查找原生sql列表 - 分页使用，返回相应对象列表
	 * @param sql 原生sql查询语句
	 * @param values 参数数组
	 * @param clazz 返回对象类型
	 * @param pageAble 分页参数
	 * @return  返回GridView对象分页使用
	 */
    @Deprecated
	GridView findByNativeSQLToBean(String sql,Object[] values, Class<T> clazz,PageAble pageAble);
	
    //--------------------------------------------------------------------------------------------------
    
    /**
	 *  summary:获取Session
	 *
	 *  @return Session
	 */
	Session getSession();
	
	/**
	 * 执行原生sql
	 * @param sql
	 * @return
	 */
	int executeNativeSql(String sql);
	
	/**
	 * 带命名参数执行原生sql
	 * @param sql
	 * @param paramMap
	 * @return
	 */
	int executeNativeSql(String sql,Map<String, Object> paramMap);
	
	/**
	 * 带参数数组执行原生sql
	 * @param sql
	 * @param paramList
	 * @return
	 */
	int executeNativeSql(String sql,Object[] paramList);
	
	/**
	 *  summary: 获取方言
	 *
	 *  @return
	 */
	Dialect getDialect();
	
	/**
	 *  summary: 获取方言的字符串名称
	 *
	 *  @return
	 */
	String getDialectString();
	
	/**
	 *  summary: 将原生sql查询的结果转成bean，要确认列名的正确和先后顺序
	 *
	 *  @param sql
	 *  @param paramList
	 *  @param clazz
	 *  @param aliases
	 *  @return
	 */
	List<T> findByNativeSQLToBeanWithAlias(String sql,Object[] paramList, Class<T> clazz, String[] aliases);
	/**
	 *  summary: 按别名将原生sql查询结果分页转成bean
	 *
	 *  @param sql
	 *  @param paramList
	 *  @param pageAble
	 *  @param clazz
	 *  @param aliases
	 *  @return
	 */
	GridView findByNativeSQLToBeanWithAlias(String sql,Object[] paramList,PageAble pageAble,Class<T> clazz, String[] aliases);
	/**
	 *  summary: 按别名将原生sql查询结果转成Map列表
	 *
	 *  @param sql
	 *  @param paramList
	 *  @param aliases
	 *  @return
	 */
	List<Map<String, Object>> findByNativeSQLWithAlias(String sql,Object[] paramList,String[] aliases);
	/**
	 *  summary: 原生sql查询，返回Map列表
	 *
	 *  @param sql
	 *  @param paramList
	 *  @return
	 */
	List<Map<String,Object>> findByNativeSQLToListMap(String sql,Object... paramList);
	/**
	 *  summary: 按别名查询一条记录(原生sql)，返回Map
	 *
	 *  @param sql
	 *  @param paramList
	 *  @param aliases
	 *  @return
	 */
	Map<String,Object> findOneByNativeSQLWithAlias(String sql,Object[] paramList,String[] aliases);

	/**
	 *  summary: 查询一条记录(原生sql)，返回Map
	 *
	 *  @param sql
	 *  @param paramList
	 *  @return
	 */
	Map<String,Object> findOneByNativeSQLToMap(String sql,Object[] paramList);
	

	/**
	 *  summary: 原生sql查询，返回Map列表
	 *
	 *  @param sql
	 *  @return
	 */
	List<Map<String,Object>> findByNativeSQLToListMap(String sql);
	
	/**
	 *  summary: 查询一条记录(原生sql)，返回Map
	 *
	 *  @param sql
	 *  @return
	 */
	Map<String,Object> findOneByNativeSQLToMap(String sql);

	/**
	 * 根据指定的查询语句查询，只有一个参数
	 * @param hqlOrSql 查询语句，可以是sql,可以是hql，
	 * @param param 查询的定位参数
	 * @return
	 */
	List<Map<String,Object>> findByNativeSQLToListMap(String hqlOrSql,final Object param);

	/**
	 *  summary: 只查询一条记录，只有一个参数
	 *
	 *  @param hqlOrSql
	 *  @param param
	 *  @return
	 */
	Map<String, Object> findOneByNativeSQLToMap(String hqlOrSql,final Object param);
	
	/**
	 * 通过SQL 查询获取对应的bean<br>
	 * @param selectSql -
	 *            select查询语句<br>
	 * @param paramList -
	 *            参数list<br>
	 * @param clazz -
	 *            需要的bean类型<br>
	 * @return 对象列表<br>
	 */
    
    List<T> findByNativeSQLToBeanAuto(String selectSql, Object[] paramList, Class<T> clazz);
    
    /**
     * 通过SQL 分页查询获取对应的bean<br>
     * @param selectSql -
     *            select查询语句<br>
     * @param paramList -
     *            参数list<br>
     * @param pageAble -
     *            分页参数<br>
     * @param clazz -
     *            需要的bean类型<br>
     * @return GridView<br>
     */
    
    GridView findByNativeSQLToBeanAuto(String selectSql, Object[] paramList, PageAble pageAble,Class<T> clazz);
    
    /**
     * 通过SQL 分页查询，返回Map结构的结果
     * @param selectSql -
     *            select查询语句<br>
     * @param paramList -
     *            参数list<br>
     * @param pageAble -
     *            分页参数<br>
     * @return <br>
     */
    
    GridView findByNativeSQLToGridMap(String selectSql, Object[] paramList, PageAble pageAble);
    

    /**
     * 通过SQL 分页查询获取对应的bean（不会进行count查询）<br>
     * @param selectSql -
     *            select查询语句<br>
     * @param paramList -
     *            参数list<br>
     * @param pageAble -
     *            分页参数<br>
     * @param clazz -
     *            需要的bean类型<br>
     * @return GridView<br>
     */
    
    GridView findByNativeSQLToBeanAutoNoCount(String selectSql, Object[] paramList, PageAble pageAble, Class<T> clazz);
    
    /**
     * 通过SQL 查询一条记录获取对应的bean<br>
     * @param selectSql -
     *            select查询语句<br>
     * @param paramList -
     *            参数list<br>
     * @param clazz -
     *            需要的bean类型<br>
     * @return 返回T类型对象<br>
     */
     
    T findOneByNativeSQLToBeanAuto(String selectSql, Object[] paramList, Class<T> clazz);
    
}
