/*
 * Runs the service in a full Spring Boot context against whatever datasource that context
 * configures. The test checks per-queue and any-queue claiming in id order, the completed flags,
 * and that 100 parallel claims return 100 distinct ids.
 */
package io.pythagoras.common.aggregationqueue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class JdbcAggregationQueueServiceTest {

	@SpringBootApplication(scanBasePackages = "io.pythagoras.common")
	static class App {
	}

	@Autowired
	AggregationQueueService queue;

	@Autowired
	JdbcTemplate jdbcTemplate;

	@Test
	void claimsEachTaskOnceOldestFirstAndCompletesIt() {
		Task other = queue.addTask("other", "o");
		Task first = queue.addTask("q", "1");
		Task second = queue.addTask("q", "2");
		assertEquals(first.id, queue.claimNext("q").id);
		assertEquals("2", queue.claimNext("q").payload);
		assertNull(queue.claimNext("q"));
		// Queue "q" is drained by now, so the only unclaimed row left is "other", even though it
		// was added first.
		Task claimed = queue.claimNext();
		assertEquals(other.id, claimed.id);
		assertEquals("other", claimed.queueName);
		assertNull(queue.claimNext());
		queue.complete(claimed);
		queue.complete(second.id);
		assertEquals(List.of(other.id, second.id),
				jdbcTemplate.queryForList("SELECT id FROM task WHERE completed ORDER BY id", Integer.class));

		// callers at once never claim the same task
		IntStream.range(0, 100).forEach(i -> queue.addTask("race", ""));
		// A task claimed twice would bring the distinct count below 100, and a null claim would
		// throw on ".id".
		assertEquals(100, IntStream.range(0, 100).parallel().map(i -> queue.claimNext("race").id).distinct().count());
	}
}
