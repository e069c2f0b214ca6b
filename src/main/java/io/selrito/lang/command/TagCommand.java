package io.selrito.lang.command;

import com.google.common.base.Preconditions;

import io.selrito.types.AttributeScope;

/**
 * Logs a tag: a name-only attribute in a scope.
 */
public class TagCommand implements Command {

	public final AttributeScope scope;
	public final String name;

	/**
	 * A tag carries no value, unlike AttributeCommand; scope and name are both required.
	 */
	public TagCommand(final AttributeScope scope, final String name) {
		this.scope = Preconditions.checkNotNull(scope, "scope");
		this.name = Preconditions.checkNotNull(name, "name");
	}
}
