package io.selrito.tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * The Java code that a scenario reaches: named consumers, run with the context that ScenarioRunner.run() hands over.
 */
public class Callables implements Consumer<RunnerContext> {

	private final ImmutableMap<String, SelritoConsumer> consumers;

	/**
	 * Null until accept() runs; execute() refuses to run any consumer before then.
	 */
	@Nullable
	private RunnerContext context;

	public Callables(final Map<String, SelritoConsumer> consumers) {
		// Copied, so later changes to the caller's map neither add nor remove callables.
		this.consumers = ImmutableMap.copyOf(Preconditions.checkNotNull(consumers, "consumers"));
	}

	/**
	 * Takes the runner's context, before the first step.
	 */
	@Override
	public void accept(final RunnerContext context) {
		// A later call replaces the context used by all following calls.
		this.context = Preconditions.checkNotNull(context, "context");
	}

	/**
	 * Runs the consumer of the given name.
	 */
	public void call(final String name) throws IOException {

		Preconditions.checkNotNull(name, "name");

		final SelritoConsumer consumer = consumers.get(name);
		// An unknown name fails with the name in the message, before the context is checked.
		Preconditions.checkArgument(consumer != null, "No callable named: %s", name);

		execute(consumer);
	}

	public void execute(final SelritoConsumer consumer) throws IOException {

		Preconditions.checkNotNull(consumer, "consumer");
		// A call before accept() fails with IllegalStateException instead of a
		// NullPointerException.
		Preconditions.checkState(context != null, "No context: ScenarioRunner.run() has not started");

		consumer.accept(context);
	}
}
