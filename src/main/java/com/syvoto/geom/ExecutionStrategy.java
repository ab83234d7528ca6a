/*
 * Chooses how a batch of Runnable tasks is run: SERIAL runs them in order on the calling thread,
 * THREAD_POOL hands them to a fixed pool of daemon threads and waits for all of them. The
 * process-wide current strategy, THREAD_POOL at start, is read and replaced through unsynchronized
 * static accessors. Callers get a BatchListener from createStrategy, pass it batches, then call
 * shutdown.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

@Internal
@Deprecated
public abstract class ExecutionStrategy {

	public static final ExecutionStrategy SERIAL = new SequentialStrategy();
	public static final ExecutionStrategy THREAD_POOL = new ThreadPoolStrategy();
	
	private static ExecutionStrategy current = THREAD_POOL;
	
	public static final ExecutionStrategy getCurrent() {
		return current;
	}
	
	public static final void setCurrent(final ExecutionStrategy executionStrategy) {
		current = executionStrategy;
	}
	
	public abstract BatchListener createStrategy();
	
	private static class ThreadPoolStrategy extends ExecutionStrategy {
		@Override
		public BatchListener createStrategy() {
			return new ThreadPoolDispatcher();
		}

		private static class ThreadPoolDispatcher implements BatchListener {
			/**
			 * Sized to the processor count; every createStrategy call builds a new pool, owned by
			 * its dispatcher until shutdown. Daemon threads keep an idle pool from holding the JVM
			 * open.
			 */
			private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());

			/**
			 * Submits every task before waiting on any, then waits in submission order; the first
			 * failure or interrupt is rethrown as RuntimeException and the later futures are not
			 * awaited. Elements that are not Runnable throw ClassCastException.
			 */
			@Override
			public void processBatch(final List batch) {
				final boolean stopRequested = CoordinateList.stopRequested;
				final ArrayList<FutureTask<?>> futures = new ArrayList<FutureTask<?>>();
				for (Iterator iterator = batch.iterator();iterator.hasNext();) {
					final Runnable task = (Runnable) iterator.next();
					final FutureTask<?> ft = new FutureTask<Object>(task, Boolean.TRUE);
					futures.add(ft);
					executor.execute(ft);
					if (stopRequested) {
						break;
					}
				}
				for (Iterator iterator = futures.iterator();iterator.hasNext();) {
					final FutureTask<?> future = (FutureTask<?>) iterator.next();
					try {
						future.get();
					} catch (InterruptedException ie) {
						throw new RuntimeException(ie);
					} catch (ExecutionException e) {
						throw new RuntimeException(e);
					}
					if (stopRequested) {
						break;
					}
				}
			}

			/**
			 * The executor is nulled, so processBatch must not be called after shutdown.
			 */
			@Override
			public void shutdown() {
				executor.shutdown();
				executor = null;
			}

			static class DaemonThreadFactory implements ThreadFactory {
				private final ThreadFactory factory;

				DaemonThreadFactory() {
					factory = Executors.defaultThreadFactory();
				}

				@Override
				public Thread newThread(final Runnable r) {
					final Thread t = factory.newThread(r);
					t.setDaemon(true);
					return t;
				}
			}
			
		}
	}
	
	private static final class SequentialStrategy  extends ExecutionStrategy{

		@Override
		public BatchListener createStrategy() {
			return new SequentialDispatcher();
		}

		private static class SequentialDispatcher implements BatchListener {
			@Override
			public void processBatch(final List<Object> batch) {
				final boolean stopRequested = CoordinateList.stopRequested;
				for (Iterator iterator = batch.iterator();iterator.hasNext();) {
					((Runnable) iterator.next()).run();
					if (stopRequested) {
						break;
					}
				}
			}

			@Override
			public void shutdown() {
				// no-op
			}
		}
	}

}
