/*
 * Holds the text of one message to log, which cannot be null.
 */
package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Logs a message.
 */
public class MessageCommand implements Command {

	public final String text;

	public MessageCommand(final String text) {
		this.text = Preconditions.checkNotNull(text, "text");
	}
}
