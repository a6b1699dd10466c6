package com.garravel.characters;

/** A piece of work that another thread may ask to stop. */
public interface Cancellable {

	void cancel();

	boolean isCancelled();
}
