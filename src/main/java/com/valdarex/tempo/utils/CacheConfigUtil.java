/*
 * Holds string constants that name cache configuration entries and the values those entries may
 * hold. There are two parallel groups: CACHE_ names, read under the configuration type
 * CACHE_CONFIG, and SYS_CACHE_ names under SYS_CACHE_CONFIG. Each group covers the server kind,
 * the Redis deploy mode, the hosts entry, per-node IP, port and password keys ending in an
 * underscore, and pool settings. DataCacheUtil reads the clear-job keys through
 * listConfig(CACHE_CONFIG_TYPE) and compares the stored type with the fixed_time and interval
 * values using equals, so stored text must match exactly, case included.
 */
package com.valdarex.tempo.utils;

/**
 * 缓存配置常量工具
 */
public class CacheConfigUtil {
	/**
	 * 常用常量
	 */
	public static final String TEMPO_SYS_CACHE_LOADING_KEY = "TEMPO_SYS_CACHE_LOADING_KEY";
	/**
	 * 配置类型
	 */
	public static final String CACHE_CONFIG_TYPE = "CACHE_CONFIG";
	/**
	 * 开启常量
	 */
	public static final String ENABLED = "true";
	/**
	 * 禁用常量
	 */
	public static final String DISABLED = "false";
	/**
	 * Key strings do not always equal constant names: this one is "CACHE_IS_USED", while
	 * CACHE_CLEAR_JOB_TYPE_KEY keeps its _KEY suffix in the text, so lookups should use the
	 * constant rather than retype the name.
	 */
	public static final String CACHE_IS_USED_KEY = "CACHE_IS_USED";

	/**
	 * 缓存服务器类型（2种）
	 */
	public static final String CACHE_SERVER_KEY = "CACHE_SERVER";
	/**
	 * 1、本地缓存
	 */
	public static final String CACHE_SERVER_LOCAL_VALUE = "ehcache";
	/**
	 * 2、redis缓存
	 */
	public static final String CACHE_SERVER_REDIS_VALUE = "redis";

	/**
	 * 缓存清理定时任务
	 */
	public static final String CACHE_CLEAR_JOB_TYPE_KEY = "CACHE_CLEAR_JOB_TYPE_KEY";
	/**
	 * 定点清理
	 */
	public static final String CACHE_CLEAR_JOB_TYPE_FIXED_VALUE = "fixed_time";
	/**
	 * 间隔清理
	 */
	public static final String CACHE_CLEAR_JOB_TYPE_INTERVAL_VALUE = "interval";
	/**
	 * 禁止清理
	 */
	public static final String CACHE_CLEAR_JOB_TYPE_DISABLE_VALUE = "clear_job_disable";
	/**
	 * 间隔清理间隔时长key-value
	 */
	public static final String CACHE_CLEAR_JOB_INTERVAL_TIME_VALUE_KEY = "CACHE_CLEAR_JOB_INTERVAL_TIME_VALUE_KEY";
	/**
	 * 定点清理定点小时key-value
	 */
	public static final String CACHE_CLEAR_JOB_FIXED_HOUR_VALUE_KEY = "CACHE_CLEAR_JOB_FIXED_HOUR_VALUE_KEY";
	/**
	 * 定点清理定点分钟key-value
	 */
	public static final String CACHE_CLEAR_JOB_FIXED_MINITE_VALUE_KEY = "CACHE_CLEAR_JOB_FIXED_MINITE_VALUE_KEY";


	/**
     *部署模式（3种）
	 */
	public static final String CACHE_REDIS_DEPLOY_KEY = "CACHE_REDIS_DEPLOY";
	/**
	 * #部署模式-单机版本
	 */
	public static final String CACHE_REDIS_DEPLOY_SIGLE_VALUE = "stand-alone";
	/**
	 * #部署模式-哨兵集群版本 (主备（主从自动切换）+哨兵集群)
	 */
	public static final String CACHE_REDIS_DEPLOY_CLS_VALUE = "cluster";
	/**
	 * #部署模式-分布式集群版本
	 */
	public static final String CACHE_REDIS_DEPLOY_SHARD_CLS_VALUE = "shard-cluster";
	/**
	 * #哨兵集群（分布式集群） 的集群连接
	 */
	public static final String CACHE_REDIS_HOSTS_KEY = "CACHE_REDIS_HOSTS_KEY";
	/**
	 * #Redis集群（ip）-- 服务器IP
	 */
	public static final String CACHE_REDIS_IP_KEY = "CACHE_REDIS_IP_KEY_";
	/**
	 * #Redis集群（Port）-- 端口:port
	 */
	public static final String CACHE_REDIS_PORT_KEY = "CACHE_REDIS_PORT_KEY_";
	/**
	 * #Redis集群（pass）-- 访问密码:password
	 */
	public static final String CACHE_REDIS_PASS_KEY = "CACHE_REDIS_PASS_KEY_";

	/**
	 * #Redis池子--最大活跃对象数
	 */
	public static final String CACHE_REDIS_POOL_MAX_ACTIVE_KEY = "CACHE_REDIS_POOL_MAX_ACTIVE";
	/**
	 * #Redis池子--最大空闲对象数
	 */
	public static final String CACHE_REDIS_POOL_MAX_IDLE_KEY = "CACHE_REDIS_POOL_MAX_IDLE";
	/**
	 * #Redis池子--获取时最大等待毫秒数
	 */
	public static final String CACHE_REDIS_POOL_MAX_WAIT_KEY = "CACHE_REDIS_POOL_MAX_WAIT";
	/**
	 * #Redis池子--在获取的时候检查是否有效
	 */
	public static final String CACHE_REDIS_POOL_TEST_ON_BORROW_KEY = "CACHE_REDIS_POOL_TEST_ON_BORROW";

    /**
     * 常用常量
     */
    public static final String SYS_CACHE_CONFIG_TYPE = "SYS_CACHE_CONFIG";
    /**
     * Under SYS_CACHE_CONFIG this selects the server kind; its two values below, "ehcache" and
     * "redis", are the same strings as CACHE_SERVER_LOCAL_VALUE and CACHE_SERVER_REDIS_VALUE, so
     * one stored value reads the same in either group.
     */
    public static final String SYS_CACHE_SERVER_KEY = "SYS_CACHE_SERVER";
    /**
     * 1、本地缓存
     */
    public static final String SYS_CACHE_SERVER_LOCAL_VALUE = "ehcache";
    /**
     * 2、redis缓存
     */
    public static final String SYS_CACHE_SERVER_REDIS_VALUE = "redis";

    /**
     *部署模式（3种）
     */
    public static final String SYS_CACHE_REDIS_DEPLOY_KEY = "SYS_CACHE_REDIS_DEPLOY";
    /**
     * #部署模式-单机版本
     */
    public static final String SYS_CACHE_REDIS_DEPLOY_SIGLE_VALUE = "stand-alone";
    /**
     * #部署模式-哨兵集群版本 (主备（主从自动切换）+哨兵集群)
     */
    public static final String SYS_CACHE_REDIS_DEPLOY_CLS_VALUE = "cluster";
    /**
     * #部署模式-分布式集群版本
     */
    public static final String SYS_CACHE_REDIS_DEPLOY_SHARD_CLS_VALUE = "shard-cluster";
    /**
     * #哨兵集群（分布式集群） 的集群连接
     */
    public static final String SYS_CACHE_REDIS_HOSTS_KEY = "SYS_CACHE_REDIS_HOSTS_KEY";
    /**
     * #Redis集群（ip）-- 服务器IP
     */
    public static final String SYS_CACHE_REDIS_IP_KEY = "SYS_CACHE_REDIS_IP_KEY_";
    /**
     * #Redis集群（Port）-- 端口:port
     */
    public static final String SYS_CACHE_REDIS_PORT_KEY = "SYS_CACHE_REDIS_PORT_KEY_";
    /**
     * #Redis集群（pass）-- 访问密码:password
     */
    public static final String SYS_CACHE_REDIS_PASS_KEY = "SYS_CACHE_REDIS_PASS_KEY_";

    /**
     * #Redis池子--最大活跃对象数
     */
    public static final String SYS_CACHE_REDIS_POOL_MAX_ACTIVE_KEY = "SYS_CACHE_REDIS_POOL_MAX_ACTIVE";
    /**
     * #Redis池子--最大空闲对象数
     */
    public static final String SYS_CACHE_REDIS_POOL_MAX_IDLE_KEY = "SYS_CACHE_REDIS_POOL_MAX_IDLE";
    /**
     * #Redis池子--获取时最大等待毫秒数
     */
    public static final String SYS_CACHE_REDIS_POOL_MAX_WAIT_KEY = "SYS_CACHE_REDIS_POOL_MAX_WAIT";
    /**
     * #Redis池子--在获取的时候检查是否有效
     */
    public static final String SYS_CACHE_REDIS_POOL_TEST_ON_BORROW_KEY = "SYS_CACHE_REDIS_POOL_TEST_ON_BORROW";

    /**
     *常用常量
     */
    public static final String TEMPO_SYS_CACHE_APPID_ORGID_MAPPING = "TEMPO_SYS_CACHE_APPID_ORGID_MAPPING";


}
