package com.garravel.characters;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, each once, so that the app's PendingIntents stay apart. */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
