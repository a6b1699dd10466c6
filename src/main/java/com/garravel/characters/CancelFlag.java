package com.garravel.characters;

/** A Cancellable that is only a flag: the work polls it and stops when it is set. */
public class CancelFlag implements Cancellable {

	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
