/*
 * Queues messages from any thread and lets one worker thread running run() send them in queue
 * order through WriteMessageUtils. The head is removed once its write succeeds or once its tries
 * are used up. save numbers each item as it is queued. stop or waitForStop sets isStop and then
 * blocks, checking every second, until run sets hasStop.
 */
package com.valdarex.tempo.mine.operator.log;

import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils;
import com.valdarex.tempo.utils.HttpClientUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * 消息记录器
 */
public class MessageRecorder implements Runnable {
    private static final Logger LOG = Logger.getLogger(MessageRecorder.class);
    private ConcurrentLinkedQueue<MessageItem> queue;
    /**
     * isStop is set by waitForStop and read by the worker. hasStop is set only by run after its
     * loop ends, and waitForStop waits on it.
     */
    private volatile boolean isStop = false;
    private volatile boolean hasStop = false;

    private int success = 0;
    private int fail = 0;
    private int total = 0;
    /**
     * Written from both threads: waitForStop sets it to its argument, or to zero once the queue is
     * empty. The loop exits only when isStop is true and this value is zero.
     */
    private volatile int tryTimes = 10;

    public MessageRecorder() {
        queue = new ConcurrentLinkedQueue<MessageItem>();
    }

    @Override
    public void run() {
        LOG.info("流程消息记录器已启动");
        while (!isStop || tryTimes != 0) {
            // The head is only peeked, so a failed item stays first and is retried on the next
            // pass.
            MessageItem item = queue.peek();
            if (item != null) {
                boolean write = WriteMessageUtils.writeRecordDirectly(item
                        .getParam(), item.getUrl());
                if (write) {
                    success++;
                    queue.poll();
                    // fail counts failures since the last success, so the final summary shows only
                    // the failures of the last run of failing writes.
                    fail = 0;
                    LOG.info("Write Successful: " + item.getNo() + ", " +item.getUrl());
                } else {
                    fail++;
                    LOG.error("Write Failed: " + item.getNo() + ", " + item.getUrl());
                    // Tries are used up only after stop. Before that, a head item is retried until it
                    // succeeds.
                    if (isStop && tryTimes > 0) {
                        tryTimes--;
                    }

                    // A read timeout sets tryTimes to zero, even before stop, so the check below
                    // drops the item at once and resets tryTimes to 10.
                    String message = HttpClientUtils.getStackMessage();
                    if(message != null && message.indexOf("Read timed out") > -1) {
                        tryTimes = 0;
                    }

                    if (tryTimes == 0 && queue.size() > 0) {
                        tryTimes = 10;
                        LOG.error("尝试无法请求，已丢弃: " + item.getUrl());
                        queue.poll();
                    }
                }
            }
            // The worker sleeps only when the queue is empty, so failed writes are retried back to
            // back with no pause.
            if (queue.isEmpty()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        hasStop = true;
        String mess = String.format("MessageRecorder -【消息总条数：%s，成功：%s，失败尝试次数：%s】", total, success, fail);
        System.out.println(mess);
        LOG.info("流程消息记录器已停止");
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void stop() {
        waitForStop(30);
    }

    public void waitForStop(int times) {
        isStop = true;
        if (times > 0) {
            tryTimes = times;
        }
        while (!hasStop) {
            LOG.info("Waiting for stop..." + tryTimes + ", Empty:" + queue.isEmpty());
            if (queue.isEmpty()) {
                tryTimes = 0;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that total and the number given to each item rise by one per call, even when
     * callers run concurrently.
     */
    public synchronized void save(MessageItem item) {
        queue.add(item);
        total++;
        item.setNo(total);
        LOG.info("Save Message: " + item.getNo() + ", " + item.getUrl());
    }

}
