package io.selrito.lang;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A scenario: its name, environment variables, run attributes (a null value is a tag) and steps.
 */
public interface SelritoScenario {

	@Nullable
	String getName();

	Map<String, String> getEnvironmentVariables();

	Step[] getSteps();

	/**
	 * A null value marks a tag rather than a name-value attribute.
	 */
	Map<String, String> getAttributes();
}
