/*
 * Holds the label of one status line; null is refused.
 */
package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Logs a status label.
 */
public class StatusCommand implements Command {

	public final String label;

	public StatusCommand(final String label) {
		this.label = Preconditions.checkNotNull(label, "label");
	}
}
