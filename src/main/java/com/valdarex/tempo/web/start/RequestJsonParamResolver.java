package com.valdarex.tempo.web.start;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.annotation.RequestJsonParam;

import java.io.IOException;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves a {@link RequestJsonParam} parameter: the JSON text of the request parameter of that name
 * (single-quoted strings allowed, unknown properties ignored), read into the parameter's declared
 * generic type. A missing or blank parameter is an error when required, else null; unreadable JSON
 * is a bad request.
 */
public class RequestJsonParamResolver implements HandlerMethodArgumentResolver {

	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return parameter.hasParameterAnnotation(RequestJsonParam.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		RequestJsonParam annotation = parameter.getParameterAnnotation(RequestJsonParam.class);
		String name = annotation.value().isEmpty() ? parameter.getParameterName() : annotation.value();
		String json = webRequest.getParameter(name);
		if (json == null || json.trim().isEmpty()) {
			if (annotation.required()) {
				throw new MissingServletRequestParameterException(name, parameter.getNestedParameterType().getSimpleName());
			}
			return null;
		}
		try {
			return mapper.readValue(json, mapper.getTypeFactory().constructType(parameter.getGenericParameterType()));
		} catch (IOException e) {
			throw new ServletRequestBindingException("request parameter '" + name + "' is not valid JSON for "
					+ parameter.getGenericParameterType().getTypeName(), e);
		}
	}
}
