/*
 * Resolves install directories for the R, Scala and Python runtimes and the Tempo home. A
 * non-blank LoadProperties setting is preferred, and an environment variable is read otherwise.
 */
package com.valdarex.tempo.base.util;

import com.valdarex.tempo.base.config.LoadProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Tempo中所用到的R、Scala、Python等插件环境变量
 */
public class PluginsEnvUtils {

    public static final String TEMPO_HOME_ENV_NAME = "TEMPO_HOME";

    public static final String TEMPO_HOME_PARAM_NAME = "tempo_home";

    public static String getRHome(){
        // If both tempo_r_home and R_HOME are blank, the second call sees the same blank setting
        // and falls through to the RHOME variable. The result can still be null when none of them
        // is set.
        String rHome = getParamAndEnv(  "tempo_r_home", "R_HOME");
        if(StringUtils.isBlank(rHome)){
            rHome  = getParamAndEnv( "tempo_r_home", "RHOME");
        }
        return rHome;
    }

    public static String getScalaHome(){
        return getParamAndEnv( "tempo_scala_home", "SCALA_HOME");
    }

    public static String getPythonHome(){
        return getParamAndEnv( "tempo_python_home", "PYTHON_HOME");
    }

    public static String getTempoHome(){
        return getParamAndEnv( TEMPO_HOME_PARAM_NAME, TEMPO_HOME_ENV_NAME);
    }

    /** 优先获取配置文件中的配置参数,如果参数项为空则获取环境变量*/
    public static String getParamAndEnv(String paramName, String envName){
            // A whitespace-only setting counts as unset here, so the environment variable is used
            // instead.
            if(!StringUtils.isBlank(LoadProperties.getPro(paramName))){
            return LoadProperties.getPro(paramName);
        }else {
            String envHome = System.getenv(envName);
            if(StringUtils.isBlank(envHome)){
                envHome =  System.getenv(envName);
            }
            return envHome;
        }
    }
}
