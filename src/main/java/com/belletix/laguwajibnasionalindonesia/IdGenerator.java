package com.belletix.laguwajibnasionalindonesia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process runs, such as PendingIntent request codes.
 */
public final class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int next() {
		return nextId.getAndIncrement();
	}
}
