/*
 * Keeps one process-wide cached thread pool, created on first use; addTask runs each Runnable on a
 * pool thread.
 */
package com.jalridor.guard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池，任务在后台线程执行
 */
public class ThreadPool {
    private static ThreadPool instantiation;
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Synchronized, so threads that call it for the first time at the same moment still share one
     * instance.
     */
    public static synchronized ThreadPool getInstantiation() {
        if (instantiation == null) {
            instantiation = new ThreadPool();
        }
        return instantiation;
    }

    public void addTask(Runnable task) {
        executorService.execute(task);
    }
}
