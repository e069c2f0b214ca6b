/*
 * Declares the commands a scenario run can issue on top of ExecutionContext: messages, assertions,
 * element actions, navigation, waits, tagging and extensions. Every method may throw IOException,
 * and all but takeScreenshot report back through a result object.
 */
package io.selrito.tools;

import io.selrito.types.AttributeScope;

import java.io.IOException;

public interface RunnerContext extends ExecutionContext {

	CommandResult intent(String message) throws IOException;

	CommandResult failure(String message) throws IOException;

	CommandResult success(String message) throws IOException;

	CommandResult message(String message) throws IOException;

	CommandResult assertAbsent(String locator) throws IOException;

	CommandResult assertFalse(String expression) throws IOException;

	CommandResult assertPresent(String locator) throws IOException;

	CommandResult assertTrue(String expression) throws IOException;

	CommandResult clear(String locator) throws IOException;

	CommandResult click(String locator) throws IOException;

	/**
	 * The one command that returns ExecuteScriptCommandResult instead of the plain CommandResult.
	 */
	ExecuteScriptCommandResult executeScript(String script) throws IOException;

	CommandResult get(String urlString) throws IOException;

	CommandResult sendKeys(String locator, String keys) throws IOException;

	CommandResult setLane(String laneName) throws IOException;

	/**
	 * Sleeps for the given number of seconds.
	 */
	CommandResult sleep(int seconds) throws IOException;

	/**
	 * Returns a StepResult rather than a CommandResult, unlike the command methods around it.
	 */
	StepResult status(String label) throws IOException;

	CommandResult waitFor(String locator) throws IOException;

	CommandResult waitForNot(String locator) throws IOException;

	CommandResult tag(AttributeScope scope, String name) throws IOException;

	CommandResult attribute(AttributeScope scope, String key, String value) throws IOException;

	CommandResult ext(String extensionName, String arguments) throws IOException;

	/**
	 * The only member that returns nothing, so callers get no result object.
	 */
	void takeScreenshot() throws IOException;
}
