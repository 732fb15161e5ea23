/*
 * Stores one start time in the shared system cache so all metrics of a call share a single time
 * point; init must run before get.
 */
package com.valdarex.tempo.systemmetric.kpi.timer;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import org.springframework.stereotype.Service;

/**
 * KPI定时器类
 * 各种指标在一次调用的时间都一样,做成timer统一一样的指标统计点,避免多次调用
 */
@Service("tempoSystemMetricTimerService")
public class KPITimer {

    public static final String KEY = "TEMPO_SYSTEM_METRIC_TIMER_CACHE_KEY";

    public KPITimer () {
    }

    /**
     * 初始化，每次调用的时候
     */
    public void init() {
      long start = System.currentTimeMillis();
      SysCacheServiceFacade.put(KEY, start);
    }

    public static long get() {
      // Casts and unboxes what init stored.
      long now = (Long) SysCacheServiceFacade.get(KEY);
      return now;
    }
}
