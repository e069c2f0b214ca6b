package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Runs the consumer of this name in the run's Callables.
 */
public class CallCommand implements Command {

	public final String callable;

	public CallCommand(final String callable) {
		// The name is looked up only when run; Callables.call refuses an unknown one.
		this.callable = Preconditions.checkNotNull(callable, "callable");
	}
}
