package io.pythagoras.common.aggregationqueue;

/**
 * A queue's tasks are claimed, then completed; claimNext may return nothing when every queue is
 * empty.
 */
public interface AggregationQueueService {

	/**
	 * Adds an event to the queue
	 *
	 * @return The queued task
	 */
	Task addTask(String queueName, String payload);

	/**
	 * Dequeues the next task from the specified queue (if any)
	 */
	Task claimNext(String queueName);

	/**
	 * Dequeues the next task from any queue (if any)
	 */
	Task claimNext();

	/**
	 * Marks the specified event as complete
	 */
	void complete(int eventID);

	/**
	 * Completes a task already obtained, as complete(int) does by ID.
	 */
	void complete(Task task);

}
