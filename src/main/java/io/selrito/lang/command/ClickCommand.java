package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Clicks the element at a locator.
 */
public class ClickCommand implements Command {

	public final String locator;

	public ClickCommand(final String locator) {
		// A null locator fails here, when the step is built.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}
}
