package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Hands a text to the SelritoExtension named by the namespace, a class name.
 */
public class ExtCommand implements Command {

	public final String namespace;
	public final String text;

	public ExtCommand(final String namespace, final String text) {
		// The namespace must name a SelritoExtension class with a public no-argument constructor.
		this.namespace = Preconditions.checkNotNull(namespace, "namespace");
		this.text = Preconditions.checkNotNull(text, "text");
	}
}
