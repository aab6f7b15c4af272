/*
 * Stores queue tasks as rows of the task table and hands each unclaimed row to a single caller.
 * addTask inserts a row and returns a Task carrying the id the database generated. Both claimNext
 * variants pick the lowest-id unclaimed row, optionally limited to one queue, and mark it claimed
 * with a conditional update, retrying when another caller got there first. complete sets the row's
 * completed flag. setJdbcTemplate must run before any other method, because it also builds the
 * insert that addTask uses.
 */
package io.pythagoras.common.aggregationqueue;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;

/**
 * Keeps the queues' tasks in the task table.
 */
@Service
public class JdbcAggregationQueueService implements AggregationQueueService {

	private JdbcTemplate jdbcTemplate;
	private SimpleJdbcInsert insert;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		// The insert names only queue_name and payload and reads back the generated id, so every
		// other column takes what the table supplies.
		insert = new SimpleJdbcInsert(jdbcTemplate).withTableName("task").usingColumns("queue_name", "payload")
				.usingGeneratedKeyColumns("id");
	}

	@Override
	public Task addTask(String queueName, String payload) {
		Task task = new Task();
		task.id = insert.executeAndReturnKey(new MapSqlParameterSource("queue_name", queueName).addValue("payload", payload))
				.intValue();
		task.queueName = queueName;
		task.payload = payload;
		return task;
	}

	@Override
	public Task claimNext(String queueName) {
		return claim(" AND queue_name = ?", queueName);
	}

	@Override
	public Task claimNext() {
		return claim("");
	}

	/**
	 * The condition is appended after "claimed = FALSE" and args fill its placeholders; the
	 * no-argument claimNext passes an empty condition and no args.
	 */
	private Task claim(String condition, Object... args) {
		List<Task> tasks;
		// an update count of 0 means another caller claimed it first: try the next one
		do {
			tasks = jdbcTemplate.query("SELECT * FROM task WHERE claimed = FALSE" + condition
					+ " ORDER BY id LIMIT 1", (rs, rowNum) -> {
						Task task = new Task();
						task.id = rs.getInt("id");
						task.queueName = rs.getString("queue_name");
						task.payload = rs.getString("payload");
						return task;
					}, args);
		} while (!tasks.isEmpty()
				&& jdbcTemplate.update("UPDATE task SET claimed = TRUE WHERE id = ? AND claimed = FALSE", tasks.get(0).id) == 0);
		// Gives null once no unclaimed row is left. For example, if two callers both select id 5,
		// the first update changes 1 row and the second changes 0, so the second caller loops and
		// selects id 6.
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	@Override
	public void complete(int eventID) {
		// The claimed flag is not checked, and an unknown id simply updates no rows.
		jdbcTemplate.update("UPDATE task SET completed = TRUE WHERE id = ?", eventID);
	}

	@Override
	public void complete(Task task) {
		complete(task.id);
	}
}
