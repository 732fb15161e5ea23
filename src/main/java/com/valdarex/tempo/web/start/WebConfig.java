package com.valdarex.tempo.web.start;

import com.valdarex.tempo.freemaker.view.FreeMarkerMultiView;
import com.valdarex.tempo.utils.I18nUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

/**
 * Spring MVC: the @RequestJsonParam arguments, UTF-8 text, JSON written by each value's own type,
 * FreeMarker views (name + ".ftl" under META-INF/resources, through FreeMarkerMultiView;
 * StartupInits adds the "mup" tag library), uploads and the session's locale.
 */
@Configuration
@EnableWebMvc
public class WebConfig implements WebMvcConfigurer {

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		resolvers.add(new RequestJsonParamResolver());
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		for (int i = 0; i < converters.size(); i++) {
			HttpMessageConverter<?> converter = converters.get(i);
			if (converter instanceof StringHttpMessageConverter) {
				((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
			} else if (converter instanceof MappingJackson2HttpMessageConverter) {
				// JSON bodies by their value's own type: handlers declare Map<String, String> and put Booleans and Maps in it
				converters.set(i, new MappingJackson2HttpMessageConverter(((MappingJackson2HttpMessageConverter) converter).getObjectMapper()) {
					@Override
					protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException {
						super.writeInternal(object, null, outputMessage);
					}
				});
			}
		}
	}

	@Bean
	public FreeMarkerConfigurer freemarkerConfig() {
		FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
		configurer.setDefaultEncoding("UTF-8");
		Properties settings = new Properties();
		settings.setProperty("template_exception_handler", "rethrow");
		configurer.setFreemarkerSettings(settings);
		return configurer;
	}

	@Bean
	public FreeMarkerViewResolver viewResolver() {
		FreeMarkerViewResolver resolver = new FreeMarkerViewResolver("", ".ftl");
		resolver.setViewClass(FreeMarkerMultiView.class);
		resolver.setContentType("text/html;charset=UTF-8");
		return resolver;
	}

	@Bean
	public CommonsMultipartResolver multipartResolver() {
		CommonsMultipartResolver resolver = new CommonsMultipartResolver();
		resolver.setDefaultEncoding("UTF-8");
		return resolver;
	}

	@Bean
	public SessionLocaleResolver localeResolver() {
		SessionLocaleResolver resolver = new SessionLocaleResolver();
		resolver.setDefaultLocale(I18nUtils.getDefaultLocale());
		return resolver;
	}
}
