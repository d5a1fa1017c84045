/*
 * A single-threaded scheduled executor that accepts only BaseSASCollectorTask instances and logs
 * and drops any other runnable. execute(runnable, true) parks a task in a concurrent queue while
 * no session id is set. After each task finishes, afterExecute resubmits the parked tasks if a
 * session id now exists. Parked tasks are therefore released only when some task completes after
 * the session is established. Rejected tasks are logged instead of thrown.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This Executor queues deferred tasks waiting for session creation and then
 * executes the queued tasks when the session gets initialized.
 * 
 */
public class SASCollectorExecutor extends ScheduledThreadPoolExecutor implements
		RejectedExecutionHandler {

  private final String logTag = SASCollectorExecutor.class.getSimpleName();
	/**
	 * Filled by caller threads and drained on the worker thread in afterExecute, hence a
	 * concurrent queue.
	 */
	private Queue<Runnable> deferredTasks = new ConcurrentLinkedQueue<>();

	public void execute(Runnable runnable, boolean defer) {
		
		// Defers only when the caller asks for it and no session id exists yet. Otherwise the task
		// is submitted at once.
		if (defer && InternalSingleton.get().getSessionData().getCurrentSessionId()==null) {
			SLog.w(logTag,"Session not yet established, deferring execution of %s",runnable.getClass().getSimpleName());
			deferredTasks.add(runnable);
		}
		else {
			this.execute(runnable);
		}
	}	
	
	@Override
	public void execute(Runnable runnable)  {
		// Other runnables are logged and discarded, never run.
		if (runnable instanceof BaseSASCollectorTask) {
			SLog.d(logTag, "Executing "+runnable.getClass().getName() );
			super.execute(runnable);
		} else {
			SLog.e(logTag, "Unrecognized task class: " + runnable.getClass().getName());
		}
	}

	
	public SASCollectorExecutor() {
		// A core pool size of 1 runs tasks one at a time.
		super(1);
		// Registering itself as the handler makes a rejection log an error instead of raising
		// RejectedExecutionException.
		setRejectedExecutionHandler(this);
	}

	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Runs on the worker thread after every task, including the one that established the
		// session.
		if (deferredTasks.size()>0) {			
			String currentSess = InternalSingleton.get().getSessionData().getCurrentSessionId();
			if (currentSess != null) {	
				SLog.d(logTag,"Session is established, executing %d deferred tasks",deferredTasks.size());				
				Iterator<Runnable> iter = deferredTasks.iterator();
				// Each task leaves the queue as it is run, so one deferred meanwhile stays queued.
				while(iter.hasNext()) {
					Runnable task = iter.next();
					iter.remove();
					// Resubmitting through execute applies the class check again and queues the
					// task behind the current one instead of running it inline.
					this.execute(task);
				}
			}
		}
		
		super.afterExecute(r, t);
	}

	@Override
	public void rejectedExecution(Runnable runnable,
			ThreadPoolExecutor threadPoolExecutor) {
		SLog.e(logTag, "Execution rejection for " + runnable.getClass().getName());
	}
}
