package io.selrito.tools;

import javax.annotation.Nullable;

import org.openqa.selenium.WebDriver;

/**
 * The variables and browsers of a run. A value refers to a variable as ${name}.
 */
public interface ExecutionContext {

	String[] getVariableNames();

	<T> T setVariable(String name, T value);

	/**
	 * The value stays masked until the name is set again or removed.
	 */
	void setMaskedVariable(String name, Object value);

	@Nullable
	Object getVariable(String name);

	void removeVariable(String name);

	/**
	 * Whether the value refers to any masked variable.
	 */
	boolean usesMaskedVariables(String value);

	/**
	 * Replaces each reference by the variable's value, or by *** for a masked one: what is logged.
	 */
	String filterPlain(String value);

	/**
	 * Replaces each reference by the variable's real value: what goes to the browser.
	 */
	String filterMasked(String value);

	/**
	 * Later getDriver() calls return that lane's browser; an unknown name is refused.
	 */
	void switchToDriver(String driverName);

	WebDriver getDriver();
}
