package com.ixberel.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One executor shared by the SDK's background work: HTTP requests, chat reads and runAsync.
 */
public class ThreadPool {
	/**
	 * Cached pool: a task never waits for another to finish; idle threads are reused.
	 */
	private static final ExecutorService _executor = Executors.newCachedThreadPool();

	public static void execute(Runnable task)
	{
		_executor.execute(task);
	}
}
