package io.selrito.tools;

import com.google.common.base.Preconditions;

import io.selrito.lang.Step;

/**
 * A named step of Java code, run through the run's Callables.
 */
public class InlineStep implements Step {

	public final String name;
	public final SelritoConsumer consumer;

	/**
	 * Both are required; the name is what ScenarioBuilder refuses to repeat within one scenario.
	 */
	public InlineStep(final String name, final SelritoConsumer consumer) {
		this.name = Preconditions.checkNotNull(name, "name");
		this.consumer = Preconditions.checkNotNull(consumer, "consumer");
	}
}
