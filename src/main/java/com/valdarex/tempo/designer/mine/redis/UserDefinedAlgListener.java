/*
 * Handles Redis pub/sub messages of the form "operate:id". For "publish" it loads the user-defined
 * model with that id and calls JarPubliser.publish, for "resind" it calls JarPubliser.resind, and
 * it logs any other operate name as an error.
 */
package com.valdarex.tempo.designer.mine.redis;

import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.designer.mine.service.IMineUserDefinedService;
import com.valdarex.tempo.designer.mine.utils.JarPubliser;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPubSub;

/**
 * User-defined Algorithm Listener
 * 功能点：监听到消息后，获取该自定义算法为模型类，并取出operate
 */
@Service
public class UserDefinedAlgListener extends JedisPubSub {
    @Autowired
    private IMineUserDefinedService userDefiendService;

    private static final Logger LOGGER = Logger.getLogger(UserDefinedAlgListener.class);

    @Override
    public void onMessage(String channel, String message) {
        LOGGER.info("Get message...");
        if(message != null){
            // Only messages that split into exactly two parts are handled: "publish:42" publishes
            // id 42, while "publish" or "publish:4:2" is ignored without a log entry.
            String[] args = message.split(":");
            if(args.length == 2){
                String operate = args[0];
                String id = args[1];
                // The model is fetched before the operate name is checked, and outside the try, so
                // an exception from this lookup is not caught here.
                UserDefinedModel model = userDefiendService.selectOne(id);
                try{
                    if("publish".equals(operate)){
                        JarPubliser.publish(model);
                    }else if("resind".equals(operate)){
                        JarPubliser.resind(model);
                    }else{
                        LOGGER.error("unexpected operate : " + operate);
                    }
                }catch (Exception e){
                    // An exception from publish or resind is logged together with the whole
                    // message, and the listener keeps receiving.
                    LOGGER.error(e);
                    LOGGER.info("error occur when operate message which is " + message);
                }
            }
        }
    }
}
