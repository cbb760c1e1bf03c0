// Stand-in for Jakarta Commons ThreadPool's org.apache.commons.threadpool.DefaultThreadPool
// (not served by any registry): a fixed pool handing on to java.util.concurrent, with only the
// members this project calls.
package org.apache.commons.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued Runnables on a fixed number of daemon threads.
 */
public class DefaultThreadPool {

	private ThreadPoolExecutor executor;

	public DefaultThreadPool(int numberOfThreads) {
		executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "DefaultThreadPool");
						t.setDaemon(true);
						return t;
					}
				});
	}

	/**
	 * Queues task to be run by the next free thread.
	 */
	public void invokeLater(Runnable task) {
		executor.execute(task);
	}

	/**
	 * @return the number of Runnables waiting for a thread
	 */
	public int getRunnableCount() {
		return executor.getQueue().size();
	}
}
