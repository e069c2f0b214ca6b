package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Asserts that an element is present at a locator.
 */
public class AssertPresentCommand implements Command {

	public final String locator;

	public AssertPresentCommand(final String locator) {
		// A null locator fails here, when the step is built, not when it runs.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}
}
