package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Logs a message and counts a success.
 */
public class SuccessCommand implements Command {

	public final String message;

	public SuccessCommand(final String message) {
		// Only null is refused; an empty message is still counted as a success.
		this.message = Preconditions.checkNotNull(message, "message");
	}
}
