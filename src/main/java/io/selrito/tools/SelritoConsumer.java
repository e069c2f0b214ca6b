package io.selrito.tools;

import java.io.IOException;

/**
 * Java code run as a step, with the runner's context.
 */
public interface SelritoConsumer {

	/**
	 * May throw IOException, which Callables.execute passes on to its caller.
	 */
	void accept(RunnerContext context) throws IOException;
}
