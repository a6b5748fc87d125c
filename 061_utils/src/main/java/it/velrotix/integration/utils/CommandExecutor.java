package it.velrotix.integration.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs callables one at a time on a single background thread.
 */
public class CommandExecutor {

	/**
	 * The internal executor serving the callable objects
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Runs the callable on the executor thread and waits for its result.
	 * @param callable the task to run
	 * @return the result of the callable
	 * @throws Throwable the exception thrown by the callable
	 */
	public <R> R submit(Callable<R> callable) throws Throwable {
		// The caller blocks until the callable finishes. With one worker thread, concurrent
		// callers are queued and their callables never overlap.
		Future<R> result = executor.submit(callable);
		try {
			return result.get();
		} catch (ExecutionException e) {
			// unwrap the compound exception
			Throwable cause = e.getCause();
			// Rethrowing the cause lets callers catch the callable's own exception type instead of
			// ExecutionException. An interrupt while waiting surfaces as InterruptedException.
			throw cause;
		}
	}

	/**
	 * Shutdown this executor
	 */
	public void shutdownNow() {
		// After this, submit throws RejectedExecutionException for every new callable.
		executor.shutdownNow();
	}
}
