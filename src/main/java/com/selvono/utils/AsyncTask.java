/*
 * Runs a task in three stages: onPreExecute runs on the calling thread, doInBackground runs on a
 * shared cached thread pool, and progress, result and cancel callbacks are posted to the main
 * looper. The work is wrapped in a FutureTask whose done() reads the cancelled flag to choose
 * between onPostExecute and onCancelled. Each instance can be executed only once.
 */
package com.selvono.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 后台任务：doInBackground 在线程池中执行，其余回调在主线程执行。
 * execute 返回任务本身，可保存后用 cancel 取消（取消后回调 onCancelled 而不是 onPostExecute）。
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * The cached pool adds a thread when none is idle, so concurrent tasks run in parallel rather
	 * than one after another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Set on execute; it is used both to reject a second execute and to cancel.
	 */
	private FutureTask<Result> future;
	/**
	 * volatile because cancel is usually called on the main thread while the worker reads the flag
	 * in publishProgress.
	 */
	private volatile boolean cancelled;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(EXECUTOR, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		if (future != null) {
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		}
		// Runs synchronously on the caller's thread before the work is queued, so the caller's
		// thread decides where this callback runs.
		onPreExecute();
		future = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				// Stays null when the task was cancelled or interrupted, and onCancelled is then
				// chosen through the flag.
				Result result = null;
				try {
					result = get();
				} catch (CancellationException e) {
					// 已取消，交给 onCancelled
				} catch (InterruptedException e) {
					// 同上
				} catch (ExecutionException e) {
					// A failure inside doInBackground is rethrown on the worker thread, and
					// nothing is posted to the main thread. Subclasses that need a callback must
					// catch their own exceptions and return them.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
				final Result r = result;
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// The flag is read when the runnable runs, so a cancel that arrives after
						// the work finished but before this runs still produces onCancelled.
						if (cancelled) {
							onCancelled();
						} else {
							onPostExecute(r);
						}
					}
				});
			}
		};
		exec.execute(future);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled so that done() already sees it. Before
		// execute, only the flag is set and false is returned.
		cancelled = true;
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	protected final void publishProgress(final Progress... values) {
		// Progress is dropped once the task is cancelled. The values array is read later on the
		// main thread, so it must not be reused after the call.
		if (!cancelled) {
			HANDLER.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}
}
