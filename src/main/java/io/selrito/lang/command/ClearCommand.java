package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Clears the element at a locator.
 */
public class ClearCommand implements Command {

	public final String locator;

	public ClearCommand(final String locator) {
		// A null locator fails here, when the step is built.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}
}
