/*
 * Checks that ScenarioBuilder rejects a repeated step name without changing itself, and that a
 * built scenario is a snapshot unaffected by later builder calls.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;

import io.selrito.lang.Step;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * ScenarioBuilder: repeated names, tags, and built scenarios kept apart from the builder.
 */
public class ScenarioBuilderTest {

	@Test
	public void refusesARepeatedStepNameAndStaysAsItWas() {
		final SelritoConsumer first = context -> context.message("first");
		final ScenarioBuilder builder = new ScenarioBuilder().steps("open", first);

		assertThrows(IllegalArgumentException.class, () -> builder.steps("open", context -> context.message("second")));

		final Step[] steps = builder.build().getSteps();
		assertEquals(1, steps.length);
		// The InlineStep holds the very consumer passed in, not a copy or wrapper.
		assertSame(first, ((InlineStep) steps[0]).consumer);
	}

	@Test
	public void aBuiltScenarioDoesNotChangeWithLaterCalls() {
		// The second argument of tag is passed but must not appear in the attributes.
		final ScenarioBuilder builder = new ScenarioBuilder().name("before").environmentVariable("start", "a")
				.tag("smoke", "ignored");
		final ScenarioBuilder.Scenario scenario = builder.build();

		// Each later call changes a field that build already read, so any shared state would show
		// in the asserts below.
		builder.name("after").environmentVariable("start", "b").attribute("suite", "x").steps("open", context -> {});

		assertEquals("before", scenario.getName());
		assertEquals(ImmutableMap.of("start", "a"), scenario.getEnvironmentVariables());
		// A tag keeps the name without a value.
		assertEquals(Collections.singletonMap("smoke", null), scenario.getAttributes());
		assertEquals(0, scenario.getSteps().length);
	}
}
