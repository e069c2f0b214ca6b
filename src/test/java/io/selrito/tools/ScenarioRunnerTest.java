/*
 * Drives ScenarioRunner end to end on real Chromium browsers and checks both the page state and
 * the log that ExampleTest.lastLog returns. Each scenario is built from inline Step
 * implementations. The run helper wraps the steps in a scenario, registers one callable named
 * "greet" and starts in lane "main", while atomic wraps commands as a seq. The tests cover command
 * order, masking, lane switching, group and status logging, and how a failed assertion differs
 * from a thrown exception.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import io.selrito.ext.SelritoExtension;
import io.selrito.lang.AtomicStep;
import io.selrito.lang.GroupStep;
import io.selrito.lang.SelritoScenario;
import io.selrito.lang.SetLaneStep;
import io.selrito.lang.StatusStep;
import io.selrito.lang.Step;
import io.selrito.lang.command.AssertAbsentCommand;
import io.selrito.lang.command.AssertFalseCommand;
import io.selrito.lang.command.AssertPresentCommand;
import io.selrito.lang.command.AssertTrueCommand;
import io.selrito.lang.command.CallCommand;
import io.selrito.lang.command.ClearCommand;
import io.selrito.lang.command.ClickCommand;
import io.selrito.lang.command.Command;
import io.selrito.lang.command.ExecuteScriptCommand;
import io.selrito.lang.command.ExtCommand;
import io.selrito.lang.command.GetCommand;
import io.selrito.lang.command.MessageCommand;
import io.selrito.lang.command.SendKeysCommand;
import io.selrito.lang.command.SetMaskedVariableCommand;
import io.selrito.lang.command.SetVariableCommand;
import io.selrito.lang.command.WaitForCommand;
import io.selrito.lang.command.WaitForNotCommand;
import io.selrito.types.AttributeScope;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Scenarios of the io.selrito.lang steps, run on pages/form.html.
 */
public class ScenarioRunnerTest {

	/**
	 * One browser is shared by every test in the class and is never reset between tests, so each
	 * test that needs the form loads it itself.
	 */
	private static WebDriver driver;

	/**
	 * Loaded by class name through an ext command.
	 */
	public static class Echo implements SelritoExtension {
		@Override
		public void executeCommand(final RunnerContext context, final String text) throws IOException {
			context.message("echo " + text);
		}
	}

	@BeforeAll
	public static void startBrowser() throws IOException {
		driver = ExampleTest.startChromium();
	}

	@AfterAll
	public static void quitBrowser() {
		driver.quit();
	}

	@Test
	public void runsTheCommandsOfEachStep() throws IOException {
		// The first step sets form before getting ${form}, and the get resolves only because the
		// variable command runs ahead of it.
		run(Map.of("main", driver), new AtomicStep() {
			// Single commands run in a fixed order: clear before sendKeys, whatever their order here.
			@Override
			public String getIntent() {
				return "open the form and type";
			}

			@Override
			public SendKeysCommand getSendKeysCommand() {
				return new SendKeysCommand("#name", "typed");
			}

			@Override
			public ClearCommand getClearCommand() {
				return new ClearCommand("#name");
			}

			@Override
			public GetCommand getGetCommand() {
				return new GetCommand("${form}");
			}

			@Override
			public SetVariableCommand getSetVariableCommand() {
				return new SetVariableCommand("form", ExampleTest.page("form.html"));
			}

			@Override
			public boolean hasTakeScreenshot() {
				return true;
			}
		}, new InlineStep("check", context -> {
			// "typed" rather than an empty value proves the clear ran before the sendKeys;
			// executeScript results are read back with asString and asInt.
			assertEquals("typed", context.executeScript("return document.getElementById('name').value").asString());
			assertEquals(42, context.executeScript("return 6 * 7").asInt());
		}), atomic(new SendKeysCommand("#name", " more"), new ClearCommand("#name"), new SendKeysCommand("#name", "new"),
				new SendKeysCommand("#name", "\\n"), new AssertTrueCommand("#agree/@checked"),
				new AssertFalseCommand("#news/@checked"), new ClickCommand("//button"), new WaitForNotCommand("#gone"),
				new AssertAbsentCommand("#gone"), new AssertAbsentCommand("#late"), new WaitForCommand("#late"),
				new AssertPresentCommand("#late"), new ExecuteScriptCommand("document.title = 'Done'")));

		// Only "new" survives because the seq runs in its listed order: its clear removed "typed
		// more" before "new" was sent.
		assertEquals("Sent new", driver.findElement(By.id("out")).getText());
		assertEquals("Done", driver.getTitle());
		final String log = ExampleTest.lastLog();
		// The screenshot requested by the first step is logged under the first file name.
		assertTrue(log.contains("takeScreenshot: 00000000.png\n"), log);
		// Five matches the assert commands in the last step (assertTrue, assertFalse, two
		// assertAbsent and assertPresent), each expected to pass.
		assertTrue(log.contains("successCount: 5\n"), log);
	}

	@Test
	public void aMaskedVariableReachesThePageButNotTheLog() throws IOException {
		run(Map.of("main", driver), atomic(new SetMaskedVariableCommand("password", "s3cret"),
				new GetCommand(ExampleTest.page("form.html")), new ClearCommand("#name"),
				new SendKeysCommand("#name", "${password}")));

		assertEquals("s3cret", driver.findElement(By.id("name")).getAttribute("value"));
		final String log = ExampleTest.lastLog();
		assertFalse(log.contains("s3cret"), log);
		// The "#name" selector is logged as By.id and the masked text as "***".
		assertTrue(log.contains("sendKeys: By.id: name ***\n"), log);
	}

	@Test
	public void setLaneSwitchesTheBrowser() throws IOException {
		final WebDriver second = ExampleTest.startChromium();
		try {
			// The cast lambda is a SetLaneStep naming "second", so the first get opens the form in
			// the second browser; the inline step then switches back to "main" for the links page.
			run(Map.of("main", driver, "second", second), (SetLaneStep) () -> "second",
					atomic(new GetCommand(ExampleTest.page("form.html"))),
					new InlineStep("back", context -> context.setLane("main")),
					atomic(new GetCommand(ExampleTest.page("links.html"))));

			assertEquals("Form", second.getTitle());
			assertEquals("Links", driver.getTitle());
		} finally {
			second.quit();
		}
	}

	@Test
	public void logsGroupsStatusesAndWhatJavaCodeSays() throws IOException {
		// The group holds one seq whose call runs the "greet" callable from run and whose ext
		// loads Echo by its class name.
		run(Map.of("main", driver), new GroupStep() {
			@Override
			public String getName() {
				return "calls";
			}

			@Override
			public Step[] getSteps() {
				return new Step[] { atomic(new CallCommand("greet"), new ExtCommand(Echo.class.getName(), "hi")) };
			}
		}, (StatusStep) () -> "half way", new InlineStep("java", context -> {
			context.status("from java");
			context.tag(AttributeScope.STEP, "t");
			context.attribute(AttributeScope.STEP, "k", "v");
			context.ext("ns", "text");
		}));

		final String log = ExampleTest.lastLog();
		// Each expected line is matched with its trailing newline, so it must end a log line
		// rather than only begin one.
		for (final String line : new String[] { "beginGroup: calls", "call: greet", "message: hello", "message: echo hi",
				"endGroup: calls", "status: half way", "status: from java", "tag: STEP \"t\"",
				"attribute: STEP \"k\" \"v\"", "ext: \"ns\" \"text\"" }) {
			assertTrue(log.contains(line + "\n"), line);
		}
	}

	@Test
	public void aFailedAssertionIsCountedAndTheRunGoesOn() throws IOException {
		// The failed assertPresent does not stop the run: the later message step still runs and is
		// logged before the AssertionFailedError comes out of run.
		assertThrows(AssertionFailedError.class, () -> run(Map.of("main", driver),
				atomic(new GetCommand(ExampleTest.page("form.html")), new AssertPresentCommand("#missing")),
				atomic(new MessageCommand("after"))));

		final String log = ExampleTest.lastLog();
		assertTrue(log.contains("assertPresent: By.id: missing -> FAILURE\n"), log);
		assertTrue(log.contains("message: after\n"), log);
		assertTrue(log.contains("failureCount: 1\n"), log);
	}

	@Test
	public void aStepThatThrowsStopsTheRun() throws IOException {
		// String does not implement SelritoExtension, so loading it throws a RuntimeException that
		// ends the run before the next step.
		final RuntimeException e = assertThrows(RuntimeException.class, () -> run(Map.of("main", driver),
				atomic(new ExtCommand(String.class.getName(), "x")), atomic(new MessageCommand("after"))));
		assertTrue(e.getMessage().contains("should implement SelritoExtension"), e.getMessage());

		final String log = ExampleTest.lastLog();
		assertTrue(log.contains(" error: java.lang.RuntimeException: Extension class should implement"), log);
		assertFalse(log.contains("message: after"), log);
	}

	/**
	 * Builds an AtomicStep whose seq runs the given commands in order under the fixed intent
	 * "seq".
	 */
	private static AtomicStep atomic(final Command... seq) {
		return new AtomicStep() {
			@Override
			public String getIntent() {
				return "seq";
			}

			@Override
			public Command[] getSeq() {
				return seq;
			}
		};
	}

	/**
	 * Runs the steps in lane "main", with Callables that hold "greet".
	 */
	private static void run(final Map<String, WebDriver> drivers, final Step... steps) throws IOException {
		final SelritoScenario scenario = new SelritoScenario() {
			@Override
			public String getName() {
				return "steps";
			}

			@Override
			public Map<String, String> getEnvironmentVariables() {
				return ImmutableMap.of();
			}

			@Override
			public Step[] getSteps() {
				return steps;
			}

			@Override
			public Map<String, String> getAttributes() {
				return ImmutableMap.of();
			}
		};
		final Callables callables = new Callables(ImmutableMap.of("greet", context -> context.message("hello")));
		// The same Callables go to the runner and to run, and the ExecutionContextImpl starts in
		// lane "main" of the given driver map.
		new ScenarioRunner(new ExecutionContextImpl(drivers, "main"), callables, scenario).run(callables);
	}
}
