package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Asserts that no element is present at a locator.
 */
public class AssertAbsentCommand implements Command {

	public final String locator;

	public AssertAbsentCommand(final String locator) {
		// A null locator fails here, when the step is built, not when it runs.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}
}
