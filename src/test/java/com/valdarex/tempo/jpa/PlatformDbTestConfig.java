package com.valdarex.tempo.jpa;

import com.valdarex.tempo.base.config.LoadProperties;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Test context on the platform database named in platform.properties (MariaDB on 127.0.0.1), with the
 * shipped schema loaded; the test registers the entity classes and the DAOs/services it drives.
 */
@Configuration
@EnableTransactionManagement
public class PlatformDbTestConfig {

	/**
	 * Starts the context with the given entity classes mapped and the given beans registered.
	 */
	public static AnnotationConfigApplicationContext start(Class<?>[] entities, Class<?>... beans) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean("entityClasses", Class[].class, () -> entities);
		context.register(PlatformDbTestConfig.class);
		context.register(beans);
		context.refresh();
		return context;
	}

	@Bean
	public DataSource dataSource() {
		DriverManagerDataSource ds = new DriverManagerDataSource(LoadProperties.getPro("jdbc.url"),
				LoadProperties.getPro("jdbc.username"), LoadProperties.getPro("jdbc.password"));
		ds.setDriverClassName(LoadProperties.getPro("jdbc.driverClassName"));
		new ResourceDatabasePopulator(new ClassPathResource("sql/schema-mariadb.sql")).execute(ds);
		return ds;
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource,
			@Value("#{entityClasses}") Class<?>[] entities) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setAnnotatedClasses(entities);
		Properties props = new Properties();
		props.setProperty("hibernate.dialect", LoadProperties.getPro("hibernate.dialect"));
		factory.setHibernateProperties(props);
		return factory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}
}
