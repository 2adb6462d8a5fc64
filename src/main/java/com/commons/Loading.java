/*
 * Shows a busy entry for a named job that does no work itself and runs until the caller cancels
 * the returned job.
 */
package com.commons;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class Loading {
	/**
	 * 显示加载提示：启动名为name的Job，一直运行到调用者job.cancel()
	 */
	public static Job showLoading(String name) {
		Job job = new Job(name) {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(name, IProgressMonitor.UNKNOWN);
				// Checks for cancellation every 100 ms. An interrupt also ends the loop, and
				// either way the job reports CANCEL_STATUS.
				while (!monitor.isCanceled()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				monitor.done();
				return Status.CANCEL_STATUS;
			}
		};
		job.schedule();
		return job;
	}
}
