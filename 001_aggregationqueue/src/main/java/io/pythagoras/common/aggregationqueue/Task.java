package io.pythagoras.common.aggregationqueue;

/**
 * A queued payload and its ID.
 */
public class Task {
	/**
	 * The task table's generated key; 0 until addTask sets it.
	 */
	public int id;
	public String queueName;
	public String payload;
}
