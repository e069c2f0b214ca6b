package io.selrito.ext;

import io.selrito.tools.RunnerContext;

import java.io.IOException;

/**
 * A command of a scenario carried out by a class loaded by name; it needs a public no-argument constructor.
 */
public interface SelritoExtension {

	/**
	 * Receives the text of an ExtCommand whose namespace names this class.
	 */
	void executeCommand(RunnerContext context, String text) throws IOException;
}
