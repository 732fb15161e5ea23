/*
 * Maps each .js and .css file found under META-INF on the classpath to its MD5 digest and
 * publishes the map in the system cache under STATIC_FILE_MD5_CACHE. ScriptTag reads this map to
 * add the digest to script URLs. Keys are the resource path after META-INF/resources, so they
 * match the web path a page uses.
 */
package com.valdarex.tempo.sysconfig.directive;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.MD5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * 静态文件缓存标识初始化Service
 */
@Service("staticFileMD5Cache")
public class StaticFileMD5Cache {
    private static final Logger LOGGER = Logger.getLogger(StaticFileMD5Cache.class);
    public static final String STATIC_FILE_MD5_CACHE = "STATIC_FILE_MD5_CACHE";
    private static final String FILE_SPLIT="META-INF/resources";
    /**
     * 获取文件未打包前文件相对路径
     *
     * @param r 资源
     * @return 相对路径
     */
    private String getFilePath(Resource r) {
        try {
            String path = r.getURL().getPath();
            // Example: ".../lib.jar!/META-INF/resources/js/a.js" gives "/js/a.js"; a path without
            // the marker is kept whole.
            String[] split = path.split(FILE_SPLIT);
            if (split.length > 1) {
                return split[1];
            } else {
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the URL cannot be resolved; the null then becomes a key in the map.
        return null;
    }

    public void init() {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Map<String, String> cache = new HashMap<>();
        try {
            LOGGER.info("###############静态文件摘要缓存初始化加载开始##############");
            List<Resource[]> l = new ArrayList<>();
            l.add(resolver.getResources("classpath*:META-INF/**/*.js"));
            l.add(resolver.getResources("classpath*:META-INF/**/*.css"));
            for (Resource[] rs : l) {
                for (Resource r : rs) {
                    String path = getFilePath(r);
                    // Files with the same relative path in several jars share one key, and the one
                    // read last wins.
                    cache.put(path, MD5.get(r.getInputStream()));
                }
            }
            /**添加到缓存*/
            SysCacheServiceFacade.put(STATIC_FILE_MD5_CACHE, cache);
            LOGGER.info("###############静态文件摘要缓存初始化加载结束##############");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
