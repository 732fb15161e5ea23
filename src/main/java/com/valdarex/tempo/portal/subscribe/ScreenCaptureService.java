/*
 * A lazily created singleton that collects capture jobs and runs them on a ten-thread pool.
 * Callers add jobs and call start once, which submits every job and then shuts the pool down. They
 * then poll isShutDown, which, once the pool has terminated, drops the pool and clears the job
 * list so a new batch can start.
 */
package com.valdarex.tempo.portal.subscribe;

import com.valdarex.tempo.portal.subscribe.bean.CaptureBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenCaptureService {

	/**
	 * This field is volatile so that the double-checked locking in getInstance hands out a fully
	 * built instance.
	 */
	private static volatile ScreenCaptureService capture = null;
	private ExecutorService cacheThreadPool = null;
	private List<CaptureBean> tasks = new ArrayList<CaptureBean>();

	private ScreenCaptureService() {
	}

	public void add(CaptureBean task) {
		this.tasks.add(task);
	}

	public void start() {
		if (tasks == null || tasks.size() == 0) {
			return;
		}
		if (cacheThreadPool == null) {
			cacheThreadPool = Executors.newFixedThreadPool(10);
		}
		for (CaptureBean task : tasks) {
			cacheThreadPool.execute(new ScreenCapture(task));
		}
		cacheThreadPool.shutdown();
	}

	public boolean isShutDown() {
		if (cacheThreadPool != null) {
			boolean shutdown = cacheThreadPool.isTerminated();
			if (shutdown) {
				cacheThreadPool = null;
				tasks.clear();
			}
			return shutdown;
		} else {
			return true;
		}
	}

	public static ScreenCaptureService getInstance() {
		if (capture == null) {
			synchronized (ScreenCaptureService.class) {
				if (capture == null) {
					capture = new ScreenCaptureService();
				}
			}
		}
		return capture;
	}
}
