package com.valdarex.tempo.web.start;

import com.valdarex.tempo.base.authority.AuthorityBean;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.foundation.security.config.SecurityConfig;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRegistration;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.WebResourceRoot.ResourceSetType;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web platform on embedded Tomcat: one Spring context (the given configuration classes, then the
 * component scan) serves as root context and as the DispatcherServlet's context on "/". The webapp
 * root holds the META-INF/resources folders of the classpath (templates, i18n bundles, static files,
 * WEB-INF/mup.tld); the platform database is the JNDI resource jdbc/mup.
 * <p>
 * Usage: {@code TempoWebServer [port [address]]}, default 8080 on 127.0.0.1. The licence check
 * (AuthorityBean) is the first bean: without a valid licence key the start stops with its error.
 */
public class TempoWebServer {

	/** The platform's configuration; the start puts the licence check before it. */
	public static final Class<?>[] PLATFORM = { PlatformConfig.class, WebConfig.class, SecurityConfig.class };

	private static final String RESOURCES = "META-INF/resources";

	private static final String[] STATIC_FILES = { "*.js", "*.css", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.ico",
			"*.svg", "*.woff", "*.woff2", "*.ttf", "*.eot", "*.html", "*.htm", "*.json", "*.map" };

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String address = args.length > 1 ? args[1] : "127.0.0.1";
		Class<?>[] configs = new Class<?>[PLATFORM.length + 1];
		configs[0] = AuthorityBean.class;
		System.arraycopy(PLATFORM, 0, configs, 1, PLATFORM.length);
		try {
			Tomcat tomcat = start(address, port, configs);
			System.out.println("web platform on http://" + address + ":" + tomcat.getConnector().getLocalPort() + "/");
			tomcat.getServer().await();
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			System.err.println("web platform not started: " + cause.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Starts Tomcat on address:port (0: a free port) with a Spring context of the given classes, in
	 * this order. Throws, after stopping Tomcat, when the context fails.
	 */
	public static Tomcat start(String address, int port, Class<?>... configs) throws Exception {
		File base = Files.createTempDirectory("tempo-web").toFile();
		File docBase = new File(base, "webapp");
		new File(docBase, "WEB-INF/lib").mkdirs();
		// the platform's lib folder (published user algorithms go there), as WEB-INF/lib of a deployed web app;
		// run from its classes folder and the Maven repository, it has none: the folder "lib" beside its classes
		if (!new File(MinePathConstantsUtils.getClasspathLibHome()).isDirectory()) {
			File lib = new File(MinePathConstantsUtils.getClasspathClassesHome(), "../lib").getCanonicalFile();
			lib.mkdirs();
			MinePathConstantsUtils.setClasspath_lib_home(lib.getPath());
		}

		// Spark SQL, when it runs in this JVM, has already set the JVM's URL stream handler factory;
		// Tomcat's own (for war: URLs, which nothing here uses) would then fail to register
		org.apache.catalina.webresources.TomcatURLStreamHandlerFactory.disable();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		// an engine name of its own keeps the JNDI and JMX names of each server of this JVM apart
		tomcat.getEngine().setName(base.getName());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", address);
		tomcat.enableNaming();
		Context ctx = tomcat.addWebapp("", docBase.getPath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		ctx.getNamingResources().addResource(platformDataSource());
		ctx.addLifecycleListener(event -> {
			if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
				mountResources(ctx);
			}
		});
		Initializer initializer = new Initializer(configs);
		ctx.addServletContainerInitializer(initializer, null);
		tomcat.start();
		if (ctx.getState() != LifecycleState.STARTED) {
			tomcat.stop();
			tomcat.destroy();
			throw new IllegalStateException("the web platform did not start", initializer.failure);
		}
		return tomcat;
	}

	/** jdbc/mup: a pool on the platform database of platform.properties. */
	private static ContextResource platformDataSource() {
		ContextResource res = new ContextResource();
		res.setName("jdbc/mup");
		res.setType(DataSource.class.getName());
		res.setAuth("Container");
		res.setProperty("factory", "org.apache.tomcat.jdbc.pool.DataSourceFactory");
		res.setProperty("driverClassName", LoadProperties.getPro("jdbc.driverClassName"));
		res.setProperty("url", LoadProperties.getPro("jdbc.url"));
		res.setProperty("username", LoadProperties.getPro("jdbc.username"));
		res.setProperty("password", LoadProperties.getPro("jdbc.password"));
		res.setProperty("testOnBorrow", "true");
		res.setProperty("validationQuery", "SELECT 1");
		// each connection is lent in auto-commit: one handed back in manual commit (LogManagementDao.importLog)
		// would otherwise keep Quartz's writes on it uncommitted and its reads on an old snapshot
		res.setProperty("defaultAutoCommit", "true");
		res.setProperty("jdbcInterceptors", "ConnectionState");
		return res;
	}

	/** Every META-INF/resources folder of the classpath (folders and jars) joins the webapp root. */
	private static void mountResources(Context ctx) {
		try {
			Enumeration<URL> urls = TempoWebServer.class.getClassLoader().getResources(RESOURCES);
			for (URL url : Collections.list(urls)) {
				String root = url.toString();
				root = root.substring(0, root.length() - RESOURCES.length());
				ctx.getResources().createWebResourceSet(ResourceSetType.RESOURCE_JAR, "/", new URL(root), "/" + RESOURCES);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers the filters, the Spring context, the DispatcherServlet and the SOAP services (/ws/*); keeps the context's failure. */
	private static class Initializer implements ServletContainerInitializer {
		private final Class<?>[] configs;
		private volatile RuntimeException failure;

		Initializer(Class<?>[] configs) {
			this.configs = configs;
		}

		@Override
		public void onStartup(java.util.Set<Class<?>> classes, javax.servlet.ServletContext sc) {
			AnnotationConfigWebApplicationContext app = new AnnotationConfigWebApplicationContext();
			app.register(configs);
			app.register(MupBeanUtils.class);
			sc.addListener(new ContextLoaderListener(app) {
				@Override
				public void contextInitialized(ServletContextEvent event) {
					try {
						super.contextInitialized(event);
					} catch (RuntimeException e) {
						failure = e;
						throw e;
					}
				}
			});
			FilterRegistration.Dynamic encoding = sc.addFilter("encodingFilter", new CharacterEncodingFilter("UTF-8", true));
			encoding.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
			FilterRegistration.Dynamic statics = sc.addFilter("staticResourceFilter", new StaticResourceFilter());
			statics.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, STATIC_FILES);
			DelegatingFilterProxy security = new DelegatingFilterProxy("shiroFilter", app);
			security.setTargetFilterLifecycle(true);
			FilterRegistration.Dynamic shiro = sc.addFilter("shiroFilter", security);
			shiro.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
			ServletRegistration.Dynamic dispatcher = sc.addServlet("dispatcher", new DispatcherServlet(app));
			dispatcher.setLoadOnStartup(1);
			dispatcher.addMapping("/");
			ServletRegistration.Dynamic webServices = sc.addServlet("webServices", new WebServiceServlet());
			webServices.setLoadOnStartup(2);
			webServices.addMapping("/ws/*");
		}
	}
}
