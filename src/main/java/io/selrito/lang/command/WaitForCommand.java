package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Waits until an element is present at a locator.
 */
public class WaitForCommand implements Command {

	public final String locator;

	public WaitForCommand(final String locator) {
		// A null locator fails here, when the step is built.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}
}
