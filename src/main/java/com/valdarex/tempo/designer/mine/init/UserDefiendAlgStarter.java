/*
 * On initialization, regenerates the jar of each published user-defined algorithm that is not
 * found as published. When the cache type is redis, it then starts one background thread that runs
 * a subscriber built around the injected listener.
 */
package com.valdarex.tempo.designer.mine.init;

import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.designer.mine.redis.UserDefinedAlgListener;
import com.valdarex.tempo.designer.mine.redis.UserDefinedAlgSubscriber;
import com.valdarex.tempo.designer.mine.service.IMineUserDefinedService;
import com.valdarex.tempo.designer.mine.utils.JarPubliser;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UserDefiendAlgStarter {

    private static final Logger LOGGER = Logger.getLogger(UserDefiendAlgStarter.class);
    private @Autowired UserDefinedAlgListener lisetner;
    private @Autowired SysCacheServiceFacade facede;
    private @Autowired IMineUserDefinedService userDefiendService;
    private static Runnable subscribe;

    @PostConstruct
    public void init() {
        Object bean = MupBeanUtils.getBean("messageSource");
        // Without a messageSource bean, the whole setup, including the jar check and the
        // subscription, is skipped.
        if (bean == null) {
            LOGGER.warn("It is not the time to init UDA");
            return;
        }
        LOGGER.info(bean);
        List<UserDefinedModel> models = userDefiendService.listPublished();
        for (UserDefinedModel model : models) {
            if (!JarPubliser.isPublish(model)) {
                LOGGER.warn("已发布自定义算法包将重新生成:" + model.getName());
                try {
                    JarPubliser.publish(model);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }
        if (SysCacheServiceFacade.getCacheType() != null && "redis".equals(SysCacheServiceFacade.getCacheType())) {
            // The static field keeps a single subscriber thread per class loader, even when init
            // runs again.
            if (subscribe == null) {
                LOGGER.info("初始化自定义算法REDIS订阅");
                subscribe = new UserDefinedAlgSubscriber(lisetner);
                Thread thread = new Thread(subscribe);
                thread.setName("UserDefinedAlgSubscriber");
                thread.start();
            }
        }
    }
}
