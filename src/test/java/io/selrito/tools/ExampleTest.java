/*
 * Runs a small scenario of inline Java steps against local test pages in one shared headless
 * browser, then reads the newest run log to check what it recorded. The helper methods are public
 * and static, and other tests reuse them.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import io.selrito.tools.monkey.MonkeySteps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * The README's example: a scenario of Java steps and a random clicker, run in headless Chromium.
 */
public class ExampleTest {

	private static WebDriver driver;

	@BeforeAll
	public static void startBrowser() throws IOException {
		driver = startChromium();
	}

	@AfterAll
	public static void quitBrowser() {
		driver.quit();
	}

	/**
	 * Starts headless Chromium with the paths of chromium and chromedriver from test.properties.
	 */
	public static WebDriver startChromium() throws IOException {
		// The driver path must be set as a system property before the ChromeDriver is constructed.
		System.setProperty("webdriver.chrome.driver", TestUtils.getTestProperty("chromedriver.path"));
		final ChromeOptions options = new ChromeOptions();
		options.setBinary(TestUtils.getTestProperty("chromium.binary"));
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--no-first-run");
		return new ChromeDriver(options);
	}

	/**
	 * The URL of a page under src/test/resources/pages.
	 */
	public static String page(final String fileName) {
		// A file URI, so pages load without a server; the path is relative to the working
		// directory.
		return new File("src/test/resources/pages/" + fileName).toURI().toString();
	}

	/**
	 * The test.log of the newest run: its folder is named by the millis at which the run started.
	 */
	public static String lastLog() throws IOException {
		try (Stream<Path> paths = Files.walk(Paths.get("target/selrito_out"))) {
			// Every test.log's parent folder must parse as a long, or this throws
			// NumberFormatException; with no log at all, orElseThrow throws
			// NoSuchElementException.
			final Path log = paths.filter(path -> path.endsWith("test.log"))
					.max(Comparator.comparingLong(path -> Long.parseLong(path.getParent().getFileName().toString())))
					.orElseThrow();
			return Files.readString(log);
		}
	}

	@Test
	public void monkeyClicksThroughThePages() throws IOException {

		final ScenarioBuilder.Scenario scenario = new ScenarioBuilder()
				.name("Monkey on the example pages")
				.environmentVariable("start", page("index.html"))
				.attribute("suite", "example")
				.tag("smoke", null)
				.steps("open", context -> context.get("${start}"))
				.steps("monkey", new MonkeySteps(3))
				.steps("check", context -> {
					context.get("${start}");
					context.assertPresent("#title");
				})
				.build();

		// No named callables are needed since the steps are inline consumers; passing callables to
		// run lets it receive the context, without which execute throws IllegalStateException.
		final Callables callables = new Callables(ImmutableMap.of());
		// The constructor selects the lane main, so getDriver answers before any lane switch.
		new ScenarioRunner(new ExecutionContextImpl(ImmutableMap.of("main", driver), "main"), callables, scenario)
				.run(callables);

		final String log = lastLog();
		// Scenario-level tags and attributes are expected in the log with RUN scope, a tag without
		// a value.
		assertTrue(log.contains("tag: RUN \"smoke\"\n"), log);
		assertTrue(log.contains("attribute: RUN \"suite\" \"example\"\n"), log);
		assertEquals(3, StringUtils.countMatches(log, "takeScreenshot: "), log);
	}
}
