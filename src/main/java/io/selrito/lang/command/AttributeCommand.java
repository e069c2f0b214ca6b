/*
 * Holds the scope, name and value of one attribute to log.
 */
package io.selrito.lang.command;

import com.google.common.base.Preconditions;

import io.selrito.types.AttributeScope;

/**
 * Logs an attribute in a scope.
 */
public class AttributeCommand implements Command {

	public final AttributeScope scope;
	public final String name;
	public final String value;

	/**
	 * All three are required; a null throws NullPointerException, while an empty name or value is
	 * accepted.
	 */
	public AttributeCommand(final AttributeScope scope, final String name, final String value) {
		this.scope = Preconditions.checkNotNull(scope, "scope");
		this.name = Preconditions.checkNotNull(name, "name");
		this.value = Preconditions.checkNotNull(value, "value");
	}
}
