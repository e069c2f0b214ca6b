/*
 * Runs a ScenarioBuilder scenario in which an inline step opens second.html and then empty.html,
 * followed by MonkeySteps(1). The empty page has nothing to interact with, so the run must leave
 * that page and tag the step "no_more_interactables".
 */
package io.selrito.tools.monkey;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import io.selrito.tools.Callables;
import io.selrito.tools.ExampleTest;
import io.selrito.tools.ExecutionContextImpl;
import io.selrito.tools.ScenarioBuilder;
import io.selrito.tools.ScenarioRunner;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

/**
 * MonkeySteps on a page with nothing to click.
 */
public class MonkeyStepsTest {

	@Test
	public void goesBackWhenThereIsNothingToClick() throws IOException {
		final WebDriver driver = ExampleTest.startChromium();
		try {
			final ScenarioBuilder.Scenario scenario = new ScenarioBuilder()
					.steps("open", context -> {
						// Loading second.html first leaves a history entry for the monkey step to
						// go back to.
						context.get(ExampleTest.page("second.html"));
						context.get(ExampleTest.page("empty.html"));
					})
					.steps("monkey", new MonkeySteps(1))
					.build();
			// No callables are needed, since the scenario calls none.
			final Callables callables = new Callables(ImmutableMap.of());
			new ScenarioRunner(new ExecutionContextImpl(ImmutableMap.of("main", driver), "main"), callables, scenario)
					.run(callables);

			// Chromium may skip the entry of second.html and land on the start page: either way it left.
			assertFalse(driver.getCurrentUrl().endsWith("/empty.html"));
			assertTrue(ExampleTest.lastLog().contains("tag: STEP \"no_more_interactables\"\n"));
		} finally {
			driver.quit();
		}
	}
}
