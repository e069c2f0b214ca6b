package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Waits until no element is present at a locator.
 */
public class WaitForNotCommand implements Command {

	public final String locator;

	public WaitForNotCommand(final String locator) {
		// A null locator fails here, when the step is built.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}
}
