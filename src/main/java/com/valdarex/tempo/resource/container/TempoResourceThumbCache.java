/*
 * Keeps scene thumbnails in the shared system cache, one entry per scene id. init stores an empty
 * list under the bare key, then starts a background thread that reads every scene from the
 * resource service and caches each non-empty thumbnail after compressing it. init returns before
 * that thread finishes, so entries can be absent while loading runs. The static get, update and
 * delete read, replace or remove one entry by id.
 */
package com.valdarex.tempo.resource.container;

import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.ImageCompressUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 设计器场景缩略图缓存
 * 初始化时会建立List
 */
public class TempoResourceThumbCache {
    private Logger logger = Logger.getLogger(TempoResourceThumbCache.class);
    private static final String TEMPO_RESOURCE_THUMB_CACHE = "tempoResourceThumbCache";

    private IResourceService resourceService;

    public void init() {
        logger.info("设计器场景缩略图缓存加载开始");

        //初始化缓存列表
        List<Object> cache = new ArrayList<Object>();
        SysCacheServiceFacade.put(TEMPO_RESOURCE_THUMB_CACHE, cache);

        logger.info("启用缓存处理");
        //启动缓存加载任务
        new Thread(new AddCache()).start();

        logger.info("设计器场景缩略图缓存加载结束");
    }

    /**
     * 获取场景缩略图
     */
    public static byte[] get(String id) {
        // The key joins the prefix and id with an underscore, so id "a1" becomes
        // "tempoResourceThumbCache_a1".
        return (byte[])SysCacheServiceFacade.get(TEMPO_RESOURCE_THUMB_CACHE + "_" + id);
    }

    /**
     * 根据id删除场景缩略图
     */
    public static void delete(String id) {
        SysCacheServiceFacade.remove(TEMPO_RESOURCE_THUMB_CACHE + "_" + id);
    }

    /**
     * 更新缓存
     */
    public static void update(String id, byte[] thumb) {
        // Stores the bytes as given, without the compression the loader applies.
        SysCacheServiceFacade.put(TEMPO_RESOURCE_THUMB_CACHE + "_" + id, thumb);
    }

    /**
     * 增加缓存
     */
    class AddCache implements Runnable {
        public AddCache() {
        }

        @Override
        public void run() {
            logger.info("开始缓存处理");
            // This runs on the background thread, so an exception here never reaches init's
            // caller.
            List<TempoResource> resources = resourceService.listAllScene();

            // A compression failure skips only that scene; the loop goes on with the rest.
            //添加到缓存
            for (TempoResource r : resources) {
                try {
                    byte[] thumb = r.getThumb();
                    // Null or empty thumbnails leave no cache entry for that scene.
                    if (thumb != null && thumb.length > 0) {
                        // Thumbnails are compressed to 147 by 98 in PNG format before caching.
                        SysCacheServiceFacade.put(TEMPO_RESOURCE_THUMB_CACHE + "_" + r.getId(),
                                ImageCompressUtil.compress(thumb, 147, 98, "png"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("压缩设计器场景缩略图报错");
                }
            }
            logger.info("缓存处理结束");
        }
    }
}
