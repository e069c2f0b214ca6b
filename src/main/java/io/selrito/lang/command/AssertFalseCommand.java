package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Asserts that an expression of the form locator/@checked is false.
 */
public class AssertFalseCommand implements Command {

	public final String expression;

	public AssertFalseCommand(final String expression) {
		// Expected in the form locator/@checked; only null is refused here.
		this.expression = Preconditions.checkNotNull(expression, "expression");
	}
}
