package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Logs a message and counts a failure.
 */
public class FailureCommand implements Command {

	public final String message;

	public FailureCommand(final String message) {
		// Only null is refused; an empty message is still counted as a failure.
		this.message = Preconditions.checkNotNull(message, "message");
	}
}
