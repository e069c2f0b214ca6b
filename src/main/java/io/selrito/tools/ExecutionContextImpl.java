/*
 * Keeps a run's variables in insertion order, marks some names as masked, and expands ${name}
 * references with real values or with *** for masked names. It also holds a fixed map of
 * WebDrivers by lane name and one current driver, chosen in the constructor and changed by
 * switchToDriver. The masked-name set changes only alongside the variable map, so every masked
 * name is also a set variable.
 */
package io.selrito.tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.openqa.selenium.WebDriver;

/**
 * The variables of a run and its browsers, one WebDriver per lane name.
 */
public class ExecutionContextImpl implements ExecutionContext {

	/**
	 * Group 1 is the text up to the first closing brace, so ${} gives an empty name and an
	 * unclosed ${a is left alone.
	 */
	private static final Pattern VARIABLE_REFERENCE = Pattern.compile("\\$\\{([^}]*)\\}");

	private final ImmutableMap<String, WebDriver> drivers;
	/**
	 * Values may be null, which filter writes as the text null; re-setting a name keeps its first
	 * position in getVariableNames.
	 */
	private final Map<String, Object> variables;
	private final Set<String> maskedVariableNames;

	private WebDriver driver;

	public ExecutionContextImpl(final Map<String, WebDriver> drivers, final String driverName) {

		this.drivers = ImmutableMap.copyOf(Preconditions.checkNotNull(drivers, "drivers"));
		variables = Maps.newLinkedHashMap();
		maskedVariableNames = Sets.newHashSet();

		// Must follow the drivers assignment; an unknown first lane makes construction throw
		// IllegalArgumentException.
		switchToDriver(driverName);
	}

	@Override
	public String[] getVariableNames() {
		return variables.keySet().toArray(new String[0]);
	}

	@Override
	public <T> T setVariable(final String name, final T value) {

		Preconditions.checkNotNull(name, "name");

		variables.put(name, value);
		// Setting a plain value unmasks the name, so setMaskedVariable must add the mask after
		// calling this.
		maskedVariableNames.remove(name);

		return value;
	}

	@Override
	public void setMaskedVariable(final String name, final Object value) {

		setVariable(name, value);
		maskedVariableNames.add(name);
	}

	@Override
	@Nullable
	public Object getVariable(final String name) {
		// Null both for an unset name and for one set to null.
		return variables.get(name);
	}

	@Override
	public void removeVariable(final String name) {

		variables.remove(name);
		maskedVariableNames.remove(name);
	}

	@Override
	public boolean usesMaskedVariables(final String value) {

		final Matcher matcher = VARIABLE_REFERENCE.matcher(Preconditions.checkNotNull(value, "value"));
		while (matcher.find()) {
			if (maskedVariableNames.contains(matcher.group(1))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String filterPlain(final String value) {
		return filter(value, true);
	}

	@Override
	public String filterMasked(final String value) {
		return filter(value, false);
	}

	/**
	 * Replaces each reference to a set variable; a reference to a name that isn't set stays as it is.
	 */
	private String filter(final String value, final boolean hideMasked) {

		final Matcher matcher = VARIABLE_REFERENCE.matcher(Preconditions.checkNotNull(value, "value"));
		final StringBuilder sb = new StringBuilder();
		while (matcher.find()) {

			final String name = matcher.group(1);
			final String replacement;
			if (!variables.containsKey(name)) {
				replacement = matcher.group();
			} else if (hideMasked && maskedVariableNames.contains(name)) {
				replacement = "***";
			} else {
				replacement = String.valueOf(variables.get(name));
			}
			// quoteReplacement keeps a dollar sign or backslash in a value from being read as a
			// group reference; the result is not scanned again, so a value holding ${x} stays
			// literal.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	@Override
	public void switchToDriver(final String driverName) {

		final WebDriver laneDriver = drivers.get(Preconditions.checkNotNull(driverName, "driverName"));
		Preconditions.checkArgument(laneDriver != null, "No driver for lane: %s", driverName);

		driver = laneDriver;
	}

	@Override
	public WebDriver getDriver() {
		return driver;
	}
}
