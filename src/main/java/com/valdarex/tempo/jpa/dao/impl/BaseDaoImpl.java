package com.valdarex.tempo.jpa.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * IBaseDao的Hibernate实现，使用当前线程绑定的Session（由事务管理器打开）。
 * <p>
 * 参数约定：参数数组按顺序绑定语句中的 ? ；若语句中含有 :inListN（N为参数下标），则下标N的参数（数组或集合）
 * 作为列表绑定到该命名参数。Hibernate 5.3起HQL不再接受JDBC风格的 ? ，所以 ? 被改写成 ?1、?2...。
 * 原生sql查询返回的Map键不区分大小写，map.get("ID")与map.get("id")取到同一列。
 * 每个方法在调用方的事务中执行，没有事务时自己开启一个。
 */
@Repository("baseDao")
@Transactional
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BaseDaoImpl<T, ID extends Serializable> implements IBaseDao<T, ID> {

	private static final Pattern IN_CLAUSE = Pattern.compile("(?i)\\bin\\s*\\(\\s*\\?\\s*\\)");

	@Autowired
	private SessionFactory sessionFactory;

	private Class<T> entityClass;

	public BaseDaoImpl() {
	}

	/**
	 * @param entityClass getById/loadById使用的实体类型
	 */
	public BaseDaoImpl(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	private Session currentSession() {
		return sessionFactory.getCurrentSession();
	}

	// ---------------------------------------------------------------- 实体操作

	@Override
	public <E> E save(E entity) {
		currentSession().save(entity);
		return entity;
	}

	@Override
	public void delete(Object entity) {
		currentSession().delete(entity);
	}

	@Override
	public <E> E update(E entity) {
		currentSession().update(entity);
		return entity;
	}

	@Override
	public int saveOrUpdate(Object entity) {
		currentSession().saveOrUpdate(entity);
		return 1;
	}

	@Override
	public int merge(Object entity) {
		currentSession().merge(entity);
		return 1;
	}

	@Override
	public T loadById(String id) {
		return currentSession().load(requireEntityClass(), id);
	}

	@Override
	public T getById(String id) {
		return currentSession().get(requireEntityClass(), id);
	}

	private Class<T> requireEntityClass() {
		if (entityClass == null) {
			throw new IllegalStateException("BaseDaoImpl has no entity class; use list/get with HQL instead");
		}
		return entityClass;
	}

	// ---------------------------------------------------------------- HQL

	@Override
	public int delete(String hql) {
		return executeHql(hql, null);
	}

	@Override
	public int delete(String hql, Object param) {
		return executeHql(hql, new Object[] { param });
	}

	@Override
	public int delete(String hql, Object[] params) {
		return executeHql(hql, params);
	}

	@Override
	public int update(String hql) {
		return executeHql(hql, null);
	}

	@Override
	public int update(String hql, Object param) {
		return executeHql(hql, new Object[] { param });
	}

	@Override
	public int update(String hql, Object... params) {
		return executeHql(hql, params);
	}

	private int executeHql(String hql, Object[] params) {
		return hqlQuery(hql, params).executeUpdate();
	}

	@Override
	public T get(String hql) {
		return first(list(hql));
	}

	@Override
	public T get(String hql, Object param) {
		return first(list(hql, new Object[] { param }));
	}

	@Override
	public T get(String hql, Object[] params) {
		return first(list(hql, params));
	}

	@Override
	public List<T> list(String hql) {
		return list(hql, (Object[]) null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> list(String hql, Object... params) {
		return hqlQuery(hql, params).list();
	}

	/**
	 * 语句中的 in(?) 在参数多于 ? 的个数时展开成相应个数的 ?，多出的参数依次落在其中。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<T> listIn(String hql, Object[] value) {
		Object[] params = value == null ? new Object[0] : value;
		int marks = countMarks(hql);
		String ql = hql;
		if (params.length > marks && IN_CLAUSE.matcher(hql).find()) {
			StringBuilder in = new StringBuilder("in (?");
			for (int i = 0; i < params.length - marks; i++) {
				in.append(",?");
			}
			ql = IN_CLAUSE.matcher(hql).replaceFirst(in.append(")").toString());
		}
		return hqlQuery(ql, params).list();
	}

	@Override
	public long count(String hql) {
		return count(hql, null);
	}

	@Override
	public long count(String hql, Object[] params) {
		// a grouped query gives one row per group, so its groups are counted
		if (topLevelIndex(hql, " group by ", 0) > 0) {
			return hqlQuery(hql, params).list().size();
		}
		Object n = hqlQuery(countHql(hql), params).uniqueResult();
		return n == null ? 0L : ((Number) n).longValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public GridView list(String hql, Object[] params, PageAble pageAble) {
		GridView grid = page(hqlQuery(hql, params), pageAble);
		if (pageAble != null) {
			grid.setRecords((int) count(hql, params));
		}
		return grid;
	}

	@Override
	public GridView listNoCount(String hql, Object[] params, PageAble pageAble) {
		return page(hqlQuery(hql, params), pageAble);
	}

	// ---------------------------------------------------------------- 原生sql

	@Override
	public long countByNative(String sql) {
		return countByNative(sql, null);
	}

	@Override
	public long countByNative(String sql, Object[] params) {
		Object n = nativeQuery("select count(1) from (" + sql + ") tmp_count_", params).uniqueResult();
		return n == null ? 0L : ((Number) n).longValue();
	}

	@Override
	public List<Map<String, Object>> findByNativeSQL(String sql) {
		return findByNativeSQLToListMap(sql);
	}

	@Override
	public List<Map<String, Object>> findByNativeSQL(String sql, Object param) {
		return findByNativeSQLToListMap(sql, param);
	}

	@Override
	public List<Map<String, Object>> findByNativeSQL(String sql, Object[] values) {
		return findByNativeSQLToListMap(sql, values);
	}

	@Override
	public GridView findByNativeSQL(String sql, Object[] values, PageAble pageAble) {
		return findByNativeSQLToGridMap(sql, values, pageAble);
	}

	@Override
	public Map<String, Object> findOneByNativeSQL(String sql) {
		return findOneByNativeSQLToMap(sql);
	}

	@Override
	public Map<String, Object> findOneByNativeSQL(String sql, Object value) {
		return findOneByNativeSQLToMap(sql, value);
	}

	@Override
	public Map<String, Object> findOneByNativeSQL(String sql, Object[] values) {
		return findOneByNativeSQLToMap(sql, values);
	}

	@Override
	public T findOneByNativeSQLToBean(String sql, Class<T> clazz) {
		return findOneByNativeSQLToBeanAuto(sql, null, clazz);
	}

	@Override
	public T findOneByNativeSQLToBean(String sql, Object param, Class<T> clazz) {
		return findOneByNativeSQLToBeanAuto(sql, new Object[] { param }, clazz);
	}

	@Override
	public T findOneByNativeSQLToBean(String sql, Object[] values, Class<T> clazz) {
		return findOneByNativeSQLToBeanAuto(sql, values, clazz);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> findByNativeSQL(String sql, Map<String, Object> params) {
		return mapQuery(namedNativeQuery(sql, params), null).list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findByNativeSQLToBean(String sql, Map<String, Object> params, Class<T> clazz) {
		return beanQuery(namedNativeQuery(sql, params), null, clazz).list();
	}

	@Override
	public List<T> findByNativeSQLToBean(String sql, Object[] values, Class<T> clazz) {
		return findByNativeSQLToBeanAuto(sql, values, clazz);
	}

	@Override
	public GridView findByNativeSQLToBean(String sql, Object[] values, Class<T> clazz, PageAble pageAble) {
		return findByNativeSQLToBeanAuto(sql, values, pageAble, clazz);
	}

	/**
	 * 取得的Session只在调用方的事务内有效，所以须在事务中调用
	 */
	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public Session getSession() {
		Session session = currentSession();
		return (Session) Proxy.newProxyInstance(BaseDaoImpl.class.getClassLoader(),
				ClassUtils.getAllInterfaces(session), new LegacyParamSession(session));
	}

	@Override
	public int executeNativeSql(String sql) {
		return nativeQuery(sql, null).executeUpdate();
	}

	@Override
	public int executeNativeSql(String sql, Map<String, Object> paramMap) {
		return namedNativeQuery(sql, paramMap).executeUpdate();
	}

	@Override
	public int executeNativeSql(String sql, Object[] paramList) {
		return nativeQuery(sql, paramList).executeUpdate();
	}

	@Override
	public Dialect getDialect() {
		return ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect();
	}

	@Override
	public String getDialectString() {
		return getDialect().getClass().getName();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findByNativeSQLToBeanWithAlias(String sql, Object[] paramList, Class<T> clazz, String[] aliases) {
		return beanQuery(nativeQuery(sql, paramList), aliases, clazz).list();
	}

	@Override
	public GridView findByNativeSQLToBeanWithAlias(String sql, Object[] paramList, PageAble pageAble, Class<T> clazz,
			String[] aliases) {
		GridView grid = page(beanQuery(nativeQuery(sql, paramList), aliases, clazz), pageAble);
		if (pageAble != null) {
			grid.setRecords((int) countByNative(sql, paramList));
		}
		return grid;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> findByNativeSQLWithAlias(String sql, Object[] paramList, String[] aliases) {
		return mapQuery(nativeQuery(sql, paramList), aliases).list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> findByNativeSQLToListMap(String sql, Object... paramList) {
		return mapQuery(nativeQuery(sql, paramList), null).list();
	}

	@Override
	public Map<String, Object> findOneByNativeSQLWithAlias(String sql, Object[] paramList, String[] aliases) {
		return first(findByNativeSQLWithAlias(sql, paramList, aliases));
	}

	@Override
	public Map<String, Object> findOneByNativeSQLToMap(String sql, Object[] paramList) {
		return first(findByNativeSQLToListMap(sql, paramList));
	}

	@Override
	public List<Map<String, Object>> findByNativeSQLToListMap(String sql) {
		return findByNativeSQLToListMap(sql, (Object[]) null);
	}

	@Override
	public Map<String, Object> findOneByNativeSQLToMap(String sql) {
		return findOneByNativeSQLToMap(sql, (Object[]) null);
	}

	@Override
	public List<Map<String, Object>> findByNativeSQLToListMap(String hqlOrSql, Object param) {
		return findByNativeSQLToListMap(hqlOrSql, new Object[] { param });
	}

	@Override
	public Map<String, Object> findOneByNativeSQLToMap(String hqlOrSql, Object param) {
		return findOneByNativeSQLToMap(hqlOrSql, new Object[] { param });
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findByNativeSQLToBeanAuto(String selectSql, Object[] paramList, Class<T> clazz) {
		return beanQuery(nativeQuery(selectSql, paramList), null, clazz).list();
	}

	@Override
	public GridView findByNativeSQLToBeanAuto(String selectSql, Object[] paramList, PageAble pageAble, Class<T> clazz) {
		GridView grid = findByNativeSQLToBeanAutoNoCount(selectSql, paramList, pageAble, clazz);
		if (pageAble != null) {
			grid.setRecords((int) countByNative(selectSql, paramList));
		}
		return grid;
	}

	@Override
	public GridView findByNativeSQLToGridMap(String selectSql, Object[] paramList, PageAble pageAble) {
		GridView grid = page(mapQuery(nativeQuery(selectSql, paramList), null), pageAble);
		if (pageAble != null) {
			grid.setRecords((int) countByNative(selectSql, paramList));
		}
		return grid;
	}

	@Override
	public GridView findByNativeSQLToBeanAutoNoCount(String selectSql, Object[] paramList, PageAble pageAble,
			Class<T> clazz) {
		return page(beanQuery(nativeQuery(selectSql, paramList), null, clazz), pageAble);
	}

	@Override
	public T findOneByNativeSQLToBeanAuto(String selectSql, Object[] paramList, Class<T> clazz) {
		return first(findByNativeSQLToBeanAuto(selectSql, paramList, clazz));
	}

	// ---------------------------------------------------------------- 内部

	private static <E> E first(List<E> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	private Query hqlQuery(String hql, Object[] params) {
		return bind(currentSession().createQuery(toOrdinal(hql)), hql, params);
	}

	private NativeQuery nativeQuery(String sql, Object[] params) {
		return (NativeQuery) bind(currentSession().createNativeQuery(toOrdinal(sql)), sql, params);
	}

	private NativeQuery namedNativeQuery(String sql, Map<String, Object> params) {
		NativeQuery query = currentSession().createNativeQuery(sql);
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Collection<?> list = asCollection(e.getValue());
				if (list != null) {
					query.setParameterList(e.getKey(), list);
				} else {
					query.setParameter(e.getKey(), e.getValue());
				}
			}
		}
		return query;
	}

	/**
	 * 下标为i的参数：语句含 :inListi 时按列表绑定到该名字，否则依次绑定到下一个 ?（?1起）。
	 */
	private static Query bind(Query query, String ql, Object[] params) {
		if (params == null) {
			return query;
		}
		int position = 1;
		for (int i = 0; i < params.length; i++) {
			Object value = params[i];
			Collection<?> list = asCollection(value);
			String name = "inList" + i;
			if (Pattern.compile(":" + name + "\\b").matcher(ql).find()) {
				query.setParameterList(name, list != null ? list : Arrays.asList(value));
			} else if (list != null) {
				query.setParameterList(position++, list);
			} else {
				query.setParameter(position++, value);
			}
		}
		return query;
	}

	private static Collection<?> asCollection(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return null;
	}

	/**
	 * 把引号以外不带序号的 ? 依次改写为 ?1、?2 ...
	 */
	static String toOrdinal(String ql) {
		StringBuilder sb = new StringBuilder(ql.length() + 16);
		int n = 0;
		char quote = 0;
		for (int i = 0; i < ql.length(); i++) {
			char c = ql.charAt(i);
			sb.append(c);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '?' && (i + 1 >= ql.length() || !Character.isDigit(ql.charAt(i + 1)))) {
				sb.append(++n);
			}
		}
		return sb.toString();
	}

	private static int countMarks(String ql) {
		String ordinal = toOrdinal(ql);
		return ordinal.length() - ordinal.replace("?", "").length();
	}

	/**
	 * HQL计数语句：from开头的前面加select count(*)；select开头的替换select子句；去掉最外层的order by。
	 */
	static String countHql(String hql) {
		String ql = hql.trim();
		int orderBy = topLevelIndex(ql, " order by ", 0);
		if (orderBy > 0) {
			ql = ql.substring(0, orderBy);
		}
		if (!ql.toLowerCase().startsWith("select ")) {
			return "select count(*) " + ql;
		}
		int from = topLevelIndex(ql, " from ", 0);
		String selection = ql.substring("select ".length(), from).trim();
		if (selection.toLowerCase().startsWith("distinct ")) {
			return "select count(" + selection + ")" + ql.substring(from);
		}
		return "select count(*)" + ql.substring(from);
	}

	private static int topLevelIndex(String ql, String word, int start) {
		String lower = ql.toLowerCase().replaceAll("\\s", " ");
		int depth = 0;
		char quote = 0;
		for (int i = start; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && lower.startsWith(word, i)) {
				return i;
			}
		}
		return -1;
	}

	private static GridView page(Query query, PageAble pageAble) {
		if (pageAble == null) {
			List<?> rows = query.list();
			return new GridView(rows.size(), rows.size(), rows);
		}
		int pageSize = pageAble.getPageSize();
		query.setFirstResult(pageAble.getOffset());
		query.setMaxResults(pageSize);
		List<?> rows = query.list();
		GridView grid = new GridView(pageSize, rows.size(), rows);
		grid.setPage(pageAble.getPage());
		return grid;
	}

	@SuppressWarnings("deprecation")
	private static NativeQuery mapQuery(NativeQuery query, final String[] aliases) {
		query.setResultTransformer(new ResultTransformer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object transformTuple(Object[] tuple, String[] columns) {
				return toMap(tuple, aliases != null ? aliases : columns);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public List transformList(List list) {
				return list;
			}
		});
		return query;
	}

	@SuppressWarnings("deprecation")
	private static <E> NativeQuery beanQuery(NativeQuery query, final String[] aliases, final Class<E> clazz) {
		query.setResultTransformer(new ResultTransformer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object transformTuple(Object[] tuple, String[] columns) {
				return toBean(toMap(tuple, aliases != null ? aliases : columns), clazz);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public List transformList(List list) {
				return list;
			}
		});
		return query;
	}

	private static Map<String, Object> toMap(Object[] tuple, String[] columns) {
		Map<String, Object> row = new LinkedCaseInsensitiveMap<Object>(tuple.length);
		for (int i = 0; i < tuple.length && i < columns.length; i++) {
			row.put(columns[i], tuple[i]);
		}
		return row;
	}

	/**
	 * 列名（或别名）按属性名匹配，不区分大小写，也可去掉下划线后匹配（CREATE_TIME对应createTime）。
	 */
	static <E> E toBean(Map<String, Object> row, Class<E> clazz) {
		E bean = BeanUtils.instantiateClass(clazz);
		BeanWrapper wrapper = new BeanWrapperImpl(bean);
		wrapper.setConversionService(DefaultConversionService.getSharedInstance());
		Map<String, String> names = new HashMap<String, String>();
		for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
			if (pd.getWriteMethod() != null) {
				names.put(pd.getName().toLowerCase(), pd.getName());
			}
		}
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String key = e.getKey().toLowerCase();
			String property = names.containsKey(key) ? names.get(key) : names.get(key.replace("_", ""));
			if (property != null && e.getValue() != null) {
				wrapper.setPropertyValue(property, e.getValue());
			}
		}
		return bean;
	}

	/**
	 * getSession()给出的Session：调用者按旧Hibernate写法使用 ? 与从0开始的位置
	 * （createQuery("... where a=?").setParameter(0, v)），这里改写为 ?1 并把位置加1。
	 */
	private static class LegacyParamSession implements InvocationHandler {
		private final Session session;

		LegacyParamSession(Session session) {
			this.session = session;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			boolean create = ("createQuery".equals(name) || "createSQLQuery".equals(name) || "createNativeQuery".equals(name))
					&& args != null && args[0] instanceof String;
			if (create) {
				args = args.clone();
				args[0] = toOrdinal((String) args[0]);
			}
			Object result = invokeOn(session, method, args);
			if (create && result != null) {
				return Proxy.newProxyInstance(BaseDaoImpl.class.getClassLoader(), ClassUtils.getAllInterfaces(result),
						new ZeroBasedQuery(result));
			}
			return result;
		}
	}

	private static class ZeroBasedQuery implements InvocationHandler {
		private final Object query;

		ZeroBasedQuery(Object query) {
			this.query = query;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().startsWith("set") && types.length >= 2 && types[0] == int.class) {
				args = args.clone();
				args[0] = (Integer) args[0] + 1;
			}
			Object result = invokeOn(query, method, args);
			return result == query ? proxy : result;
		}
	}

	private static Object invokeOn(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
