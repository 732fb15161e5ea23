/*
 * Keeps one static bounded blocking queue of exporters, sized once at class load from
 * configuration, and reports when it is full.
 */
package com.valdarex.tempo.chart.grid.util;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.chart.grid.service.impl.JSONToExcelExporter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class QueueUtil {

    private static int queueSize = 5;

    public static BlockingQueue<JSONToExcelExporter> queue;  //存放阻塞队列
    // 初始化队列
    static {
        //获取配置--设置队列的大小
        try {
            // If reading or parsing the setting fails, the default of 5 is kept.
            queueSize = Integer.parseInt(LoadProperties.getPro("tempo_grid_download_queue_size"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        queue = new ArrayBlockingQueue<JSONToExcelExporter>(queueSize);
    }

    public static  boolean isFull(){
        // queueSize is the capacity the queue was built with.
        if(queue.size()==queueSize){
            return true;
        }
        return false;
    }
}
