/*
 * Runs a parsed scenario against the Selenium WebDriver that an ExecutionContext provides, and
 * writes every action to the console and to a log file for each run. The constructor finds the
 * calling JUnit test method from the stack, creates the output directory, writes a header and
 * seeds variables. run() then gives the caller a RunnerContext, walks the steps through runStep
 * and runCommand, and finally logs the totals and rethrows any failure. Assertion outcomes pass
 * through successOrFailure into counters that run() checks last. RunnerContextImpl sends calls
 * made from code through the same run* methods, so those calls are logged, masked and counted the
 * same way.
 */
package io.selrito.tools;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.lang3.StringUtils.normalizeSpace;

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
import io.selrito.lang.command.AttributeCommand;
import io.selrito.lang.command.CallCommand;
import io.selrito.lang.command.ClearCommand;
import io.selrito.lang.command.ClickCommand;
import io.selrito.lang.command.Command;
import io.selrito.lang.command.ExecuteScriptCommand;
import io.selrito.lang.command.ExtCommand;
import io.selrito.lang.command.FailureCommand;
import io.selrito.lang.command.GetCommand;
import io.selrito.lang.command.MessageCommand;
import io.selrito.lang.command.SendKeysCommand;
import io.selrito.lang.command.SetLaneCommand;
import io.selrito.lang.command.SetMaskedVariableCommand;
import io.selrito.lang.command.SetVariableCommand;
import io.selrito.lang.command.SleepCommand;
import io.selrito.lang.command.StatusCommand;
import io.selrito.lang.command.SuccessCommand;
import io.selrito.lang.command.SwitchToFrameCommand;
import io.selrito.lang.command.TagCommand;
import io.selrito.lang.command.WaitForCommand;
import io.selrito.lang.command.WaitForNotCommand;
import io.selrito.types.AttributeScope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Runs Selrito scenarios
 */
public class ScenarioRunner {

  /**
   * Holds the active driver and the variable store that filterPlain and filterMasked resolve
   * against. Lane switches and variable writes change it, and every later command sees those
   * changes.
   */
  private final ExecutionContext context;
  private final Callables callables;
  private final SelritoScenario scenario;
  /**
   * Output directory for a single run. It holds the log file and all screenshots, so the files of
   * separate runs never mix.
   */
  private final File selritoOutDir;
  /**
   * Every log method appends to this file. The constructor empties it first.
   */
  private final File logFile;
  /**
   * Zero-based sequence for screenshot file names. It is incremented before the capture is
   * attempted, so a failed capture still uses up its number.
   */
  private int screenshotCount = 0;
  /**
   * Changed only by successOrFailure. run() reports it next to failureCount in the summary.
   */
  private int successCount = 0;
  /**
   * run() asserts that this is zero once all steps have finished without an exception.
   */
  private int failureCount = 0;

  public ScenarioRunner(ExecutionContext context, Callables callables, SelritoScenario scenario)
      throws IOException {
    this.context = checkNotNull(context, "context");
    this.callables = checkNotNull(callables, "callables");
    this.scenario = checkNotNull(scenario, "scenario");

    // A single timestamp feeds both the directory name and the logged date and millis, so the
    // header always matches the folder it sits in.
    DateTime now = new DateTime();
    long timeMillis = now.getMillis();

    Pair<Class<?>, String> testClassAndMethod = extractCurrentTestClassAndMethod();
    Class<?> testClass = testClassAndMethod.getLeft();
    String testMethodName = testClassAndMethod.getRight();

    // The path is relative to the working directory. For example, test class LoginTest, method
    // signIn and millis 12345 give target/selrito_out/LoginTest/signIn/12345.
    selritoOutDir =
        new File("target/selrito_out/" + testClass.getSimpleName() + "/" + testMethodName + "/" + timeMillis);
    // forceMkdir creates any missing parent directories and throws IOException if it cannot create
    // the directory.
    FileUtils.forceMkdir(selritoOutDir);

    logFile = new File(selritoOutDir, "test.log");
    // The version is read before the log file is written. A missing or unprocessed
    // application.properties therefore aborts construction without writing a log file.
    String version = getVersion();

    // Truncates or creates the log file as empty, because every later write appends.
    FileUtils.write(logFile, "", UTF_8.name());
    log("selritoVersion: " + version);
    log("date: " + now);
    log("testClassName: " + testClass.getName());
    log("testClassSimpleName: " + testClass.getSimpleName());
    log("testMethodName: " + testMethodName);
    log("timeMillis: " + timeMillis);
    log("scenario: " + scenario.getName());

    // The scenario's environment variables are plain variables of the run, so ${name} resolves.
    for (Entry<String, String> entry : scenario.getEnvironmentVariables().entrySet()) {
      context.setVariable(entry.getKey(), entry.getValue());
    }

    // Log run attributes
    for (Entry<String, String> entry : scenario.getAttributes().entrySet()) {
      // A run attribute with a null value is logged as a tag (name only). Any other value is
      // logged as a name/value attribute. Both are filtered and quote-escaped, and the scope is
      // always RUN.
      String attributeName = entry.getKey();
      String attributeValue = entry.getValue();
      AttributeScope attributeScope = AttributeScope.RUN;
      if (attributeValue == null) {
        log("tag: " + attributeScope + " \"" + escapeQuotes(context.filterPlain(attributeName)) + '"');
      } else {
        log("attribute: " + attributeScope + " \"" + escapeQuotes(context.filterPlain(attributeName)) + "\" \""
            + escapeQuotes(context.filterPlain(attributeValue)) + '"');
      }
    }

  }

  /**
   * Reads project.version from application.properties. The relative resource name resolves against
   * this class's package directory on the classpath.
   */
  private static String getVersion() throws IOException {
    Properties properties = new Properties();

    String resourcePath = "application.properties";
    InputStream is = ScenarioRunner.class.getResourceAsStream(resourcePath);
    if (is == null) {
      throw new FileNotFoundException(resourcePath);
    }
    // The stream is closed in finally, so a load that fails partway does not leave it open.
    try {
      properties.load(is);
    } finally {
      is.close();
    }

    String propertyName = "project.version";
    String version = properties.getProperty(propertyName);
    // A blank value, or one that still contains a $ placeholder, means the resource was never
    // filtered at build time. Such a value is rejected instead of being logged as the version.
    if (StringUtils.isBlank(version) || version.contains("$")) {
      throw new IllegalStateException(
          "Property " + propertyName + " in application.properties has not been processed: "
              + version
      );
    }
    return version;
  }

  /**
   * The callback receives a RunnerContext before the first step runs, and any work it does
   * finishes before the steps start.
   */
  public void run(Consumer<RunnerContext> callable) throws IOException {
    checkNotNull(callable, "callable");
    RunnerContext runnerContext = new RunnerContextImpl();
    callable.accept(runnerContext);

    // Only the first throwable is kept, because the step loop stops at it. It is held instead of
    // propagated so that the summary and "Done." are still logged, and it is rethrown afterwards.
    IOException ioException = null;
    RuntimeException runtimeException = null;
    Error error = null;

    try {
      for (Step step : scenario.getSteps()) {
        runStep(step);
      }
    } catch (IOException e) {
      logWithMillis(e);
      // Captures the page as it was when the step failed. A capture that also fails is attached to
      // e as suppressed, not thrown.
      takeScreenshotAfter(e);
      ioException = e;
    } catch (RuntimeException e) {
      logWithMillis(e);
      takeScreenshotAfter(e);
      runtimeException = e;
    } catch (Error e) {
      logWithMillis(e);
      takeScreenshotAfter(e);
      error = e;
    }

    log();
    log("successCount: " + successCount);
    log("failureCount: " + failureCount);

    log();
    logWithMillis("Done.");

    // At most one of these three is non-null, so the run ends with exactly the exception the
    // failing step threw.
    if (ioException != null) {
      throw ioException;
    }
    if (runtimeException != null) {
      throw runtimeException;
    }
    if (error != null) {
      throw error;
    }
    // Reached only when no step threw. Assertion steps record outcomes instead of throwing, so
    // this is where their failures fail the test. For example, 3 successes and 1 failure give an
    // AssertionFailedError after the summary.
    Assertions.assertEquals(0, failureCount, "failureCount");
  }

  /**
   * Dispatches on the runtime type of the step. A step type not listed throws
   * NotImplementedException, which run() catches and rethrows. Each branch shown returns null.
   */
  @Nullable
  private StepResult runStep(Step step) throws IOException {
    checkNotNull(step, "step");

    if (step instanceof GroupStep) {
      return runGroupStep((GroupStep) step);
    }
    if (step instanceof AtomicStep) {
      return runAtomicStep((AtomicStep) step);
    }
    if (step instanceof StatusStep) {
      return runStatusStep((StatusStep) step);
    }
    if (step instanceof SetLaneStep) {
      return runSetLaneStep((SetLaneStep) step);
    }
    if (step instanceof InlineStep) {
      return runInlineStep((InlineStep) step);
    }
    throw new NotImplementedException("step.class: " + step.getClass().getName());
  }

  @Nullable
  private StepResult runAtomicStep(AtomicStep step) throws IOException {
    log();
    // normalizeSpace trims the intent and collapses inner whitespace runs, so a multi-line intent
    // is logged on one line.
    logWithMillis("intent: " + normalizeSpace(step.getIntent()));
    // A non-null seq runs its commands in the order written. Otherwise the step carries at most
    // one command of each kind, and each run* method ignores a null argument.
    if (step.getSeq() != null) {
      for (Command command : step.getSeq()) {
        runCommand(command);
      }
    } else {
      // The fixed order puts variable setting first, so a get or sendKeys in the same step sees
      // the new values. The extension command runs last.
      runSetVariableCommand(step.getSetVariableCommand());
      runSetMaskedVariableCommand(step.getSetMaskedVariableCommand());
      runCallCommand(step.getCallCommand());
      runGetCommand(step.getGetCommand());
      runClearCommand(step.getClearCommand());
      runSendKeysCommand(step.getSendKeysCommand());
      runExecuteScriptCommand(step.getExecuteScriptCommand());
      runClickCommand(step.getClickCommand());
      runSwitchToFrameCommand(step.getSwitchToFrameCommand());
      runSleepCommand(step.getSleepCommand());
      runWaitForCommand(step.getWaitForCommand());
      runWaitForNotCommand(step.getWaitForNotCommand());
      runAssertPresentCommand(step.getAssertPresentCommand());
      runAssertAbsentCommand(step.getAssertAbsentCommand());
      runAssertTrueCommand(step.getAssertTrueCommand());
      runAssertFalseCommand(step.getAssertFalseCommand());
      runFailureCommand(step.getFailureCommand());
      runSuccessCommand(step.getSuccessCommand());
      runMessageCommand(step.getMessageCommand());
      runTagCommand(step.getTagCommand());
      runAttributeCommand(step.getAttributeCommand());
      runUnprocessedExtCommand(step.getExtCommand());
    }
    // The screenshot is taken after all of the step's commands, so it shows the resulting page.
    if (step.hasTakeScreenshot()) {
      takeScreenshot();
    }
    return null;
  }

  @Nullable
  private StepResult runInlineStep(InlineStep step) throws IOException {
    log();
    logWithMillis("call: " + step.name);
    // The step's consumer is handed to callables.execute, and only the step name is logged.
    callables.execute(step.consumer);
    return null;
  }

  @Nullable
  private CommandResult runCommand(@Nullable Command command) throws IOException {
    if (command == null) {
      return null;
    }
    if (command instanceof GetCommand) {
      return runGetCommand((GetCommand) command);
    }
    if (command instanceof ClearCommand) {
      return runClearCommand((ClearCommand) command);
    }
    if (command instanceof SendKeysCommand) {
      return runSendKeysCommand((SendKeysCommand) command);
    }
    if (command instanceof ClickCommand) {
      return runClickCommand((ClickCommand) command);
    }
    if (command instanceof CallCommand) {
      return runCallCommand((CallCommand) command);
    }
    if (command instanceof ExecuteScriptCommand) {
      return runExecuteScriptCommand((ExecuteScriptCommand) command);
    }
    if (command instanceof SwitchToFrameCommand) {
      return runSwitchToFrameCommand((SwitchToFrameCommand) command);
    }
    if (command instanceof SleepCommand) {
      return runSleepCommand((SleepCommand) command);
    }
    if (command instanceof WaitForCommand) {
      return runWaitForCommand((WaitForCommand) command);
    }
    if (command instanceof WaitForNotCommand) {
      return runWaitForNotCommand((WaitForNotCommand) command);
    }
    if (command instanceof FailureCommand) {
      return runFailureCommand((FailureCommand) command);
    }
    if (command instanceof SuccessCommand) {
      return runSuccessCommand((SuccessCommand) command);
    }
    if (command instanceof MessageCommand) {
      return runMessageCommand((MessageCommand) command);
    }
    if (command instanceof AssertPresentCommand) {
      return runAssertPresentCommand((AssertPresentCommand) command);
    }
    if (command instanceof AssertAbsentCommand) {
      return runAssertAbsentCommand((AssertAbsentCommand) command);
    }
    if (command instanceof AssertTrueCommand) {
      return runAssertTrueCommand((AssertTrueCommand) command);
    }
    if (command instanceof AssertFalseCommand) {
      return runAssertFalseCommand((AssertFalseCommand) command);
    }
    if (command instanceof SetVariableCommand) {
      return runSetVariableCommand((SetVariableCommand) command);
    }
    if (command instanceof SetMaskedVariableCommand) {
      return runSetMaskedVariableCommand((SetMaskedVariableCommand) command);
    }
    if (command instanceof TagCommand) {
      return runTagCommand((TagCommand) command);
    }
    if (command instanceof AttributeCommand) {
      return runAttributeCommand((AttributeCommand) command);
    }
    if (command instanceof ExtCommand) {
      return runUnprocessedExtCommand((ExtCommand) command);
    }

    throw new NotImplementedException("command.class: " + command.getClass().getName());
  }

  @Nullable
  private CommandResult runGetCommand(@Nullable GetCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    // The URL is filtered before both logging and navigation, so the log shows the resolved
    // address.
    String url = context.filterPlain(command.url);
    logWithMillis("get: " + url);
    context.getDriver().get(url);

    return null;
  }

  /**
   * Locates the element when the command runs and types the filtered value into it. The element
   * must already exist, because findElement does not wait here.
   */
  private CommandResult runSendKeysCommand(@Nullable SendKeysCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);

    String filtered;
    // A value that refers to masked variables is resolved with filterMasked and logged as ***. The
    // secret therefore reaches the browser but never the console or the log file.
    if (context.usesMaskedVariables(command.value)) {
      filtered = context.filterMasked(command.value);
      logWithMillis("sendKeys: " + by + " ***");
    } else {
      filtered = context.filterPlain(command.value);
      logWithMillis("sendKeys: " + by + " '" + filtered + '\'');
    }

    // The two-character text backslash-n, or the same text wrapped in double quotes, presses ENTER
    // instead of typing those characters. For example, \n sends Keys.ENTER.
    if ("\"\\n\"".equals(filtered) || "\\n".equals(filtered)) {
      findElement(by).sendKeys(Keys.ENTER);
    } else {
      findElement(by).sendKeys(filtered);
    }
    return null;
  }

  private CommandResult runWaitForCommand(@Nullable WaitForCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);

    logWithMillis("waitFor: " + by);
    // Waits up to 20 seconds for the element to be present in the DOM, which does not require it
    // to be visible. A timeout throws, and run() catches it as a RuntimeException.
    WebDriverWait wait = new WebDriverWait(context.getDriver(), Duration.ofSeconds(20));
    wait.until(ExpectedConditions.presenceOfElementLocated(by));
    return null;
  }

  private CommandResult runWaitForNotCommand(@Nullable WaitForNotCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);

    logWithMillis("waitForNot: " + by);
    WebDriverWait wait = new WebDriverWait(context.getDriver(), Duration.ofSeconds(20));
    // presenceOfAllElementsLocatedBy yields a result only while at least one element matches.
    // Negating it waits, for up to 20 seconds, until none match.
    wait.until(ExpectedConditions.not(ExpectedConditions.presenceOfAllElementsLocatedBy(by)));
    return null;
  }

  @Nullable
  private CommandResult runClickCommand(@Nullable ClickCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);
    logWithMillis("click: " + by);
    // findElement throws NoSuchElementException if nothing matches. That ends the run rather than
    // being counted as a failure.
    findElement(by).click();
    return null;
  }

  @Nullable
  private CommandResult runClearCommand(@Nullable ClearCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);
    logWithMillis("clear: " + by);
    findElement(by).clear();
    return null;
  }

  @Nullable
  private CommandResult runSleepCommand(@Nullable SleepCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    int seconds = command.seconds;
    logWithMillis("sleep: " + seconds);
    try {
      // The scenario value is in whole seconds and Thread.sleep takes milliseconds. For example, 3
      // seconds sleeps 3000 ms.
      Thread.sleep(seconds * 1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Nullable
  private CommandResult runTagCommand(@Nullable TagCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    // Name and value are filtered and then quote-escaped, so each stays a single double-quoted
    // field in the log line even if it contains quotes.
    logWithMillis("tag: " + command.scope + " \"" + escapeQuotes(context.filterPlain(command.name)) + '"');
    return null;
  }

  @Nullable
  private CommandResult runAttributeCommand(@Nullable AttributeCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    logWithMillis("attribute: " + command.scope + " \"" + escapeQuotes(context.filterPlain(command.name)) + "\" \""
        + escapeQuotes(context.filterPlain(command.value)) + '"');
    return null;
  }

  /**
   * Backslashes are escaped first, so the backslashes added before quotes are not doubled again.
   * For example, a"b\c becomes a\"b\\c.
   */
  private static String escapeQuotes(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  @Nullable
  private CommandResult runProcessedExtCommand(ExtCommand command) throws IOException {
    checkNotNull(command, "command");
    logWithMillis("ext: \"" + escapeQuotes(context.filterPlain(command.namespace)) + "\" \"" + escapeQuotes(
        context.filterPlain(command.text)) + '"');
    return null;
  }

  @Nullable
  private CommandResult runUnprocessedExtCommand(@Nullable ExtCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }

    String className = command.namespace;
    Class<?> clazz;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Cannot load class: " + className, e);
    }
    if (!SelritoExtension.class.isAssignableFrom(clazz)) {
      throw new RuntimeException(
          "Extension class should implement SelritoExtension, but was: " + className
      );
    }
    Constructor<?> constructor;
    try {
      // getDeclaredConstructor finds a no-argument constructor of any visibility. One that cannot
      // be accessed instead fails below with IllegalAccessException.
      constructor = clazz.getDeclaredConstructor();
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(
          "Extension class should declare a default constructor, but was: " + className
      );
    }
    SelritoExtension instance;
    try {
      instance = (SelritoExtension) constructor.newInstance();
    } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
      throw new RuntimeException("Cannot instantiate extension class: " + className, e);
    }

    // The extension receives a fresh RunnerContext and the unfiltered command text. Any filtering
    // is up to the extension.
    RunnerContext runnerContext = new RunnerContextImpl();
    instance.executeCommand(runnerContext, command.text);
    return null;
  }

  @Nullable
  private CommandResult runCallCommand(@Nullable CallCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    String callable = command.callable;
    logWithMillis("call: " + callable);
    // Looks up and runs the named callable through the Callables registry and logs only the name.
    callables.call(callable);
    return null;
  }

  @Nullable
  private ExecuteScriptCommandResult runExecuteScriptCommand(@Nullable ExecuteScriptCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }
    String script = command.script;
    logWithMillis("executeScript: " + script);
    JavascriptExecutor jsExecutor = (JavascriptExecutor) context.getDriver();
    // The script result is captured once and exposed through the returned view. Callers using
    // asInt or asString must expect an exception when the script returned nothing.
    final Object result = jsExecutor.executeScript(script);
    return new ExecuteScriptCommandResult() {
      @Nullable
      @Override
      public Object get() {
        return result;
      }

      @Override
      public int asInt() {
        // WebDriver returns JavaScript numbers as Long or Double. A Double is truncated toward
        // zero, so 2.9 gives 2, and a Long is narrowed with intValue.
        if (result == null) {
          throw new NullPointerException("The script returned no value.");
        }
        if (result instanceof Double) {
          return ((Double) result).intValue();
        }
        if (result instanceof Long) {
          return ((Long) result).intValue();
        }
        return (Integer) result;
      }

      @Override
      public String asString() {
        if (result == null) {
          throw new NullPointerException("The script returned no value.");
        }
        if (result instanceof String) {
          return (String) result;
        }
        // Any non-string result is converted with toString. For example, a Long 42 gives "42".
        return result.toString();
      }
    };
  }

  private WebElement findElement(By by) throws IOException {
    return context.getDriver().findElement(by);
  }

  @Nullable
  private CommandResult runSwitchToFrameCommand(@Nullable SwitchToFrameCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }
    // Switches by frame name or id on the current driver. Later commands then address that frame
    // until something switches away. Unlike most commands, nothing is logged.
    context.getDriver().switchTo().frame(command.frameName);
    return null;
  }

  @Nullable
  private CommandResult runFailureCommand(@Nullable FailureCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    // The timestamp is taken before successOrFailure, so the log line is stamped with the moment
    // the outcome was recorded.
    long timeMillis = System.currentTimeMillis();
    // Always counts as a failure. The run continues, but the final failureCount check in run()
    // then fails the test.
    logWithMillis(timeMillis, "failure: " + command.message + " -> " + successOrFailure(false));
    return null;
  }

  @Nullable
  private CommandResult runSuccessCommand(@Nullable SuccessCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    long timeMillis = System.currentTimeMillis();
    // Always counts as a success, with the message logged next to the outcome.
    logWithMillis(timeMillis, "success: " + command.message + " -> " + successOrFailure(true));
    return null;
  }

  @Nullable
  private CommandResult runMessageCommand(@Nullable MessageCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    long timeMillis = System.currentTimeMillis();
    // Logs the text unfiltered and does not change any counter.
    logWithMillis(timeMillis, "message: " + command.text);
    return null;
  }

  @Nullable
  private CommandResult runAssertPresentCommand(@Nullable AssertPresentCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);
    // The timestamp is taken before the lookup, so the log records when the check started.
    long timeMillis = System.currentTimeMillis();
    boolean isPresent = true;
    // Presence is tested by whether findElement throws NoSuchElementException. A missing element
    // is counted as a failure instead of ending the run.
    try {
      findElement(by);
    } catch (NoSuchElementException e) {
      isPresent = false;
    }
    logWithMillis(timeMillis, "assertPresent: " + by + " -> " + successOrFailure(isPresent));
    return null;
  }

  @Nullable
  private CommandResult runAssertAbsentCommand(@Nullable AssertAbsentCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }
    By by = Locators.by(command.locator);
    long timeMillis = System.currentTimeMillis();
    boolean isPresent = true;
    try {
      findElement(by);
    } catch (NoSuchElementException e) {
      isPresent = false;
    }
    // The outcome is the inverse of presence: finding the element counts as a failure.
    logWithMillis(timeMillis, "assertAbsent: " + by + " -> " + successOrFailure(!isPresent));
    return null;
  }

  @Nullable
  private CommandResult runAssertTrueCommand(@Nullable AssertTrueCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    String expression = command.expression;
    final String suffix = "/@checked";
    // Only expressions of the form locator/@checked are supported. Anything else throws
    // NotImplementedException and ends the run.
    if (!expression.endsWith(suffix)) {
      throw new NotImplementedException("expression: " + expression);
    }
    // The suffix is stripped to get the locator, so //input[@id='x']/@checked becomes
    // //input[@id='x'].
    String locator = StringUtils.substringBeforeLast(expression, suffix);
    By by = Locators.by(locator);
    // A missing element throws here, not as a counted failure. A present element counts a success
    // when it is selected.
    boolean selected = findElement(by).isSelected();
    logWithMillis("assertTrue: " + by + " @checked -> " + successOrFailure(selected));
    return null;
  }

  @Nullable
  private CommandResult runAssertFalseCommand(@Nullable AssertFalseCommand command) throws IOException {
    if (command == null) {
      return null;
    }
    String expression = command.expression;
    final String suffix = "/@checked";
    if (!expression.endsWith(suffix)) {
      throw new NotImplementedException("expression: " + expression);
    }
    String locator = StringUtils.substringBeforeLast(expression, suffix);
    By by = Locators.by(locator);
    // The same check as assertTrue, with the outcome inverted: an unselected element counts as a
    // success.
    boolean selected = findElement(by).isSelected();
    logWithMillis("assertFalse: " + by + " @checked -> " + successOrFailure(!selected));
    return null;
  }

  /**
   * Has the side effect of incrementing exactly one counter, so each outcome must pass through it
   * exactly once.
   */
  private String successOrFailure(boolean success) {
    if (success) {
      ++successCount;
    } else {
      ++failureCount;
    }
    return success ? "SUCCESS" : "FAILURE";
  }

  private void takeScreenshot() throws IOException {
    long timeMillis = System.currentTimeMillis();
    // Zero-padded to eight digits, so count 7 gives 00000007.png and the files sort in capture
    // order.
    String screenshotFileName = String.format("%08d", screenshotCount) + ".png";
    ++screenshotCount;
    // The driver must implement TakesScreenshot. The capture returns a temporary file, which is
    // copied into the run directory next to test.log.
    File screenshotFile =
        ((TakesScreenshot) context.getDriver()).getScreenshotAs(OutputType.FILE);
    File destFile = new File(logFile.getParentFile(), screenshotFileName);
    FileUtils.copyFile(screenshotFile, destFile);
    logWithMillis(timeMillis, "takeScreenshot: " + screenshotFileName);
  }

  /**
   * A failed capture, e.g. when the browser session is gone, is kept as suppressed by the step's
   * exception, so that one is still thrown after the summary.
   */
  private void takeScreenshotAfter(Throwable stepException) {
    try {
      takeScreenshot();
    } catch (IOException | RuntimeException e) {
      stepException.addSuppressed(e);
    }
  }

  @Nullable
  private StepResult runGroupStep(GroupStep group) throws IOException {
    log();
    logWithMillis("beginGroup: " + group.getName());

    for (Step step : group.getSteps()) {
      runStep(step);
    }

    log();
    logWithMillis("endGroup: " + group.getName());
    return null;
  }

  @Nullable
  private StepResult runStatusStep(StatusStep status) throws IOException {
    // Wraps the step's label in a StatusCommand, so status steps and RunnerContext.status log the
    // same way.
    runStatusCommand(new StatusCommand(status.getLabel()));
    return null;
  }

  @Nullable
  private CommandResult runStatusCommand(StatusCommand status) throws IOException {
    log();
    logWithMillis("status: " + status.label);
    return null;
  }

  @Nullable
  private StepResult runSetLaneStep(SetLaneStep setLane) throws IOException {
    // Wraps the step's lane id in a SetLaneCommand, so lane steps and RunnerContext.setLane share
    // one path.
    runSetLaneCommand(new SetLaneCommand(setLane.getLaneId()));
    return null;
  }

  private CommandResult runSetLaneCommand(SetLaneCommand command) throws IOException {
    checkNotNull(command, "command");
    String laneId = command.laneId;
    log();
    logWithMillis("setLane: " + laneId);
    // Changes the driver that context.getDriver() returns, so every later command, wait and
    // screenshot targets that lane.
    context.switchToDriver(laneId);
    return null;
  }

  private CommandResult runSetVariableCommand(@Nullable SetVariableCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }
    String name = command.name;
    // Variable references in the value are resolved once, when it is set. The name is used as
    // written.
    String value = context.filterPlain(command.value);
    logWithMillis("setVariable: " + name + ' ' + value);
    context.setVariable(name, value);
    return null;
  }

  private CommandResult runSetMaskedVariableCommand(@Nullable SetMaskedVariableCommand command)
      throws IOException {
    if (command == null) {
      return null;
    }
    String name = command.name;
    // Resolved with filterMasked, stored as masked and logged only as ***, so the value stays out
    // of both outputs.
    String value = context.filterMasked(command.value);
    logWithMillis("setMaskedVariable: " + name + " ***");
    context.setMaskedVariable(name, value);
    return null;
  }

  private static Pair<Class<?>, String> extractCurrentTestClassAndMethod() {
    Pair<Class<?>, String> testClassAndMethod = null;
    for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
      String className = ste.getClassName();
      String methodName = ste.getMethodName();
      Class<?> clazz;
      try {
        clazz = Class.forName(className);
      } catch (ClassNotFoundException e) {
        continue;
      }
      final Method method;
      try {
        method = clazz.getMethod(methodName);
      } catch (NoSuchMethodException e) {
        continue;
      }
      if (method.isAnnotationPresent(Test.class)) {
        // The stack is ordered from innermost to outermost frame, so when several frames match,
        // the outermost one is kept.
        testClassAndMethod = Pair.of(clazz, methodName);
      }
    }
    if (testClassAndMethod == null) {
      throw new IllegalStateException(
          "The run() method sould be called from a @Test-annotated method with no arguments."
      );
    }
    return testClassAndMethod;
  }

  /**
   * Writes a blank separator line to both outputs, with no timestamp.
   */
  private void log() throws IOException {
    System.out.println();
    FileUtils.write(logFile, "\n", UTF_8.name(), true);
  }

  /**
   * Writes the message to both outputs with no timestamp. The constructor uses it for the header.
   */
  private void log(String message) throws IOException {
    System.out.println(message);
    FileUtils.write(logFile, message + '\n', UTF_8.name(), true);
  }

  private void logWithMillis(String message) throws IOException {
    logWithMillis(System.currentTimeMillis(), message);
  }

  /**
   * The console gets the bare message, while the log file prefixes it with the given millis and a
   * space.
   */
  private void logWithMillis(long timeMillis, String message) throws IOException {
    System.out.println(message);
    FileUtils.write(logFile, timeMillis + " " + message + '\n', UTF_8.name(), true);
  }

  /**
   * Prints the full stack trace to the console and also renders it into a string for the log file,
   * prefixed with the millis and "error:".
   */
  private void logWithMillis(Throwable throwable) throws IOException {
    long timeMillis = System.currentTimeMillis();
    System.out.print("error: ");
    throwable.printStackTrace(System.out);
    StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw)) {
      throwable.printStackTrace(pw);
      pw.flush();
    }
    FileUtils.write(logFile, timeMillis + " error: " + sw.toString() + '\n', UTF_8.name(), true);
  }

  /**
   * Adapter handed to run()'s callback and to extensions. Variable methods delegate to context.
   * Command methods build command objects and run them through the same run* methods as scenario
   * steps, so logging, masking and counting behave identically.
   */
  private class RunnerContextImpl implements RunnerContext {

    @Override
    public String[] getVariableNames() {
      return context.getVariableNames();
    }

    @Override
    public <T> T setVariable(String name, T value) {
      return context.setVariable(name, value);
    }

    @Override
    public void setMaskedVariable(String name, Object value) {
      context.setMaskedVariable(name, value);
    }

    @Override
    public Object getVariable(String name) {
      return context.getVariable(name);
    }

    @Override
    public void removeVariable(String name) {
      context.removeVariable(name);
    }

    @Override
    public boolean usesMaskedVariables(String value) {
      return context.usesMaskedVariables(value);
    }

    @Override
    public String filterPlain(String value) {
      return context.filterPlain(value);
    }

    @Override
    public String filterMasked(String value) {
      return context.filterMasked(value);
    }

    @Override
    public void switchToDriver(String driverName) {
      context.switchToDriver(driverName);
    }

    @Override
    public CommandResult intent(String intent) throws IOException {
      checkNotNull(intent, "intent");
      log();
      logWithMillis("intent: " + normalizeSpace(intent));
      return null;
    }

    @Override
    public CommandResult get(String url) throws IOException {
      return runGetCommand(new GetCommand(url));
    }

    @Override
    public CommandResult clear(String locator) throws IOException {
      return runClearCommand(new ClearCommand(locator));
    }

    @Override
    public CommandResult sendKeys(String locator, String value) throws IOException {
      return runSendKeysCommand(new SendKeysCommand(locator, value));
    }

    @Override
    public CommandResult click(String locator) throws IOException {
      return runClickCommand(new ClickCommand(locator));
    }

    @Override
    public CommandResult waitFor(String locator) throws IOException {
      return runWaitForCommand(new WaitForCommand(locator));
    }

    @Override
    public CommandResult waitForNot(String locator) throws IOException {
      return runWaitForNotCommand(new WaitForNotCommand(locator));
    }

    @Override
    public CommandResult failure(String message) throws IOException {
      return runFailureCommand(new FailureCommand(message));
    }

    @Override
    public CommandResult success(String message) throws IOException {
      return runSuccessCommand(new SuccessCommand(message));
    }

    @Override
    public CommandResult message(String message) throws IOException {
      return runMessageCommand(new MessageCommand(message));
    }

    @Override
    public CommandResult assertPresent(String locator) throws IOException {
      return runAssertPresentCommand(new AssertPresentCommand(locator));
    }

    @Override
    public CommandResult assertAbsent(String locator) throws IOException {
      return runAssertAbsentCommand(new AssertAbsentCommand(locator));
    }

    @Override
    public CommandResult assertTrue(String expression) throws IOException {
      return runAssertTrueCommand(new AssertTrueCommand(expression));
    }

    @Override
    public CommandResult assertFalse(String expression) throws IOException {
      return runAssertFalseCommand(new AssertFalseCommand(expression));
    }

    @Override
    public ExecuteScriptCommandResult executeScript(String script) throws IOException {
      return runExecuteScriptCommand(new ExecuteScriptCommand(script));
    }

    @Override
    public CommandResult setLane(String laneId) throws IOException {
      return runSetLaneCommand(new SetLaneCommand(laneId));
    }

    @Override
    public CommandResult sleep(int seconds) throws IOException {
      return runSleepCommand(new SleepCommand(seconds));
    }

    @Override
    public StepResult status(String label) throws IOException {
      return runStatusStep(
          new StatusStep() {
            @Override
            public String getLabel() {
              return label;
            }
          }
      );
    }

    @Override
    public void takeScreenshot() throws IOException {
      ScenarioRunner.this.takeScreenshot();
    }

    @Override
    public WebDriver getDriver() {
      return context.getDriver();
    }

    @Override
    public CommandResult tag(AttributeScope scope, String name) throws IOException {
      return runTagCommand(new TagCommand(scope, name));
    }

    @Override
    public CommandResult attribute(AttributeScope scope, String name, String value)
        throws IOException {
      return runAttributeCommand(new AttributeCommand(scope, name, value));
    }

    @Override
    public CommandResult ext(String namespace, String text) throws IOException {
      return runProcessedExtCommand(new ExtCommand(namespace, text));
    }
  }
}
