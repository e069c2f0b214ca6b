package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Asserts an expression of the form locator/@checked.
 */
public class AssertTrueCommand implements Command {

	public final String expression;

	public AssertTrueCommand(final String expression) {
		// Expected in the form locator/@checked; only null is refused here.
		this.expression = Preconditions.checkNotNull(expression, "expression");
	}
}
