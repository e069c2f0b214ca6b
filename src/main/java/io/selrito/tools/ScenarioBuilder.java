/*
 * Collects a scenario's name, environment variables, attributes and named step consumers, then
 * build turns them into a Scenario. Steps keep the order of the steps calls, and step names must
 * be unique within one builder. Because build copies every collection, later builder calls leave
 * scenarios already built unchanged, and one builder can build several scenarios.
 */
package io.selrito.tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.selrito.lang.SelritoScenario;
import io.selrito.lang.Step;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public class ScenarioBuilder {

	public static final class Scenario implements SelritoScenario {

		private final @Nullable String name;
		private final ImmutableMap<String, String> environmentVariables;
		/**
		 * A copied HashMap rather than an ImmutableMap: tag stores null values, which an
		 * ImmutableMap cannot hold.
		 */
		private final Map<String, String> attributes;
		private final ImmutableList<Pair<String, SelritoConsumer>> consumers;

		private Scenario(@Nullable final String name, final ImmutableMap<String, String> environmentVariables,
				final Map<String, String> attributes, final ImmutableList<Pair<String, SelritoConsumer>> consumers) {

			this.name = name;
			this.environmentVariables = Preconditions.checkNotNull(environmentVariables, "environmentVariables");
			this.attributes = Preconditions.checkNotNull(attributes, "attributes");
			this.consumers = Preconditions.checkNotNull(consumers, "consumers");
		}

		@Override
		public @Nullable String getName() {
			return name;
		}

		@Override
		public ImmutableMap<String, String> getEnvironmentVariables() {
			return environmentVariables;
		}

		/**
		 * Builds a fresh array of new InlineStep objects on each call, one per consumer, in
		 * insertion order; callers changing the array do not affect the scenario.
		 */
		@Override
		public Step[] getSteps() {

			final Step[] steps = new Step[consumers.size()];
			for (int i = 0; i < steps.length; i++) {

				final Pair<String, SelritoConsumer> consumer = consumers.get(i);
				steps[i] = new InlineStep(consumer.getLeft(), consumer.getRight());
			}

			return steps;
		}

		/**
		 * Returns the scenario's own map, not a copy, so changes made by a caller show up in this
		 * scenario.
		 */
		@Override
		public Map<String, String> getAttributes() {
			return attributes;
		}
	}

	@Nullable
	private String scenarioName;
	private final Map<String, String> environmentVariables;
	private final Map<String, String> attributes;
	private final List<Pair<String, SelritoConsumer>> consumers;

	private final Set<String> consumerNames;

	public ScenarioBuilder() {

		environmentVariables = Maps.newHashMap();
		attributes = Maps.newHashMap();
		consumers = Lists.newArrayList();

		consumerNames = Sets.newHashSet();
	}

	public ScenarioBuilder name(@Nullable final String scenarioName) {
		this.scenarioName = scenarioName;
		return this;
	}

	public ScenarioBuilder environmentVariable(final String name, final String value) {

		Preconditions.checkNotNull(name, "name");
		Preconditions.checkNotNull(value, "value");

		environmentVariables.put(name, value);

		return this;
	}

	public ScenarioBuilder attribute(final String name, final String value) {

		Preconditions.checkNotNull(name, "name");
		Preconditions.checkNotNull(value, "value");

		attributes.put(name, value);

		return this;
	}

	/**
	 * Records the name with a null value, which sets tags apart from attributes; a later attribute
	 * call with the same name overwrites it, and the reverse also holds.
	 */
	public ScenarioBuilder tag(final String name, final String value) {

		Preconditions.checkNotNull(name, "name");

		attributes.put(name, null);

		return this;
	}

	public ScenarioBuilder steps(final String name, final SelritoConsumer consumer) {

		Preconditions.checkNotNull(name, "name");
		Preconditions.checkNotNull(consumer, "consumer");

		// A second steps call with a name already used throws IllegalArgumentException before
		// anything is added, so the builder stays unchanged.
		if (consumerNames.contains(name)) {
			throw new IllegalArgumentException("Duplicate name: " + name);
		}

		consumerNames.add(name);
		consumers.add(Pair.of(name, consumer));

		return this;
	}

	/**
	 * Environment variables and consumers become immutable copies; attributes become a new mutable
	 * map.
	 */
	public Scenario build() {
		return new Scenario(scenarioName, ImmutableMap.copyOf(environmentVariables), Maps.newHashMap(attributes),
				ImmutableList.copyOf(consumers));
	}
}
