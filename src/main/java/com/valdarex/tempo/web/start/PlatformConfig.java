package com.valdarex.tempo.web.start;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.i18n.support.TempoReloadableResourceBundleMessageSource;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.lookup.JndiDataSourceLookup;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The platform's beans: every annotated class of com.valdarex.tempo, the database (JNDI jdbc/mup,
 * schema applied at start, Hibernate on it), and the beans the code looks up by name.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
@ComponentScan(basePackages = "com.valdarex.tempo", excludeFilters = @ComponentScan.Filter(Configuration.class))
public class PlatformConfig {

	@Bean
	public DataSource dataSource() {
		DataSource ds = new JndiDataSourceLookup().getDataSource("jdbc/mup");
		new ResourceDatabasePopulator(new ClassPathResource("sql/schema-mariadb.sql")).execute(ds);
		return ds;
	}

	/** The platform database's JNDI name, which ConnectionPool hands to model data sources. */
	@Bean
	public String localJndiName() {
		return "jdbc/mup";
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("com.valdarex.tempo");
		Properties props = new Properties();
		props.setProperty("hibernate.dialect", LoadProperties.getPro("hibernate.dialect"));
		factory.setHibernateProperties(props);
		return factory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}

	/** Quartz with its JDBC job store (the QRTZ_ tables of the platform database). */
	@Bean
	public SchedulerFactoryBean tempoSchedulerFactory(DataSource dataSource, PlatformTransactionManager transactionManager) {
		SchedulerFactoryBean factory = new SchedulerFactoryBean();
		factory.setDataSource(dataSource);
		factory.setTransactionManager(transactionManager);
		return factory;
	}

	/** The settings, for #{params['key']}. */
	@Bean
	public LoadProperties params() {
		return new LoadProperties();
	}

	/** Every name_xx_YY.properties bundle under META-INF on the classpath, read as UTF-8; a language without a bundle falls back to the platform's (tempo_locale). */
	@Bean
	public TempoReloadableResourceBundleMessageSource messageSource() {
		TempoReloadableResourceBundleMessageSource messageSource = new TempoReloadableResourceBundleMessageSource();
		messageSource.setDefaultEncoding("UTF-8");
		messageSource.setDefaultLocale(I18nUtils.getDefaultLocale());
		messageSource.setBasenames();
		return messageSource;
	}

	/** Caches made on first use: "resource" (static files), "syscache", "datacache". */
	@Bean
	public CacheManager cacheManager() {
		return new ConcurrentMapCacheManager();
	}

	@Bean
	public StartupInits startupInits() {
		return new StartupInits();
	}
}
