/*
 * Drives a random walk through the site. Each of stepCount steps gathers the links, buttons and
 * inputs on the current page, keeps those the Interactable factories accept, and clicks one chosen
 * uniformly at random. When none is left, the step runs history.back() instead. Every step ends
 * with a pause and a screenshot through the RunnerContext. The factories return null to skip an
 * element and throw NotImplementedException for a visible, enabled element they cannot label.
 */
package io.selrito.tools.monkey;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.selrito.tools.SelritoConsumer;
import io.selrito.tools.Locators;
import io.selrito.tools.RunnerContext;
import io.selrito.types.AttributeScope;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * For the given number of steps, clicks a random interactable element of the current page,
 * or goes back in the browser history if there is none.
 */
public class MonkeySteps implements SelritoConsumer {
    private final int stepCount;

    public MonkeySteps(int stepCount) {
        this.stepCount = stepCount;
    }

    @Override
    public void accept(RunnerContext context) throws IOException {
        Preconditions.checkNotNull(context, "context");
        // Counts from 1 so intent messages read 'Monkey 1/5' to 'Monkey 5/5'; a stepCount of zero
        // or less runs no step.
        for (int stepIndex = 1; stepIndex <= stepCount; stepIndex++) {
            // The driver and element lists are fetched again on every step, because the previous
            // click may have loaded another page.
            WebDriver driver = context.getDriver();
            List<WebElement> anchors = driver.findElements(By.tagName("a"));
            List<WebElement> buttons = driver.findElements(By.tagName("button"));
            List<WebElement> inputs = driver.findElements(By.tagName("input"));

            // Order is links, then buttons, then inputs; since the pick is uniform, this only
            // decides which index maps to which element.
            List<Interactable> interactables = Lists.newArrayList();
            for (WebElement anchor : anchors) {
                final Interactable interactable = Interactable.fromAnchor(driver, anchor);
                if (interactable != null) interactables.add(interactable);
            }
            for (WebElement button : buttons) {
                final Interactable interactable = Interactable.fromButton(driver, button);
                if (interactable != null) interactables.add(interactable);
            }
            for (WebElement input : inputs) {
                final Interactable interactable = Interactable.fromInput(driver, input);
                if (interactable != null) interactables.add(interactable);
            }
            // Going back still uses up one step, so a page with no candidates costs a step.
            if (interactables.isEmpty()) {
                context.intent("Monkey " + stepIndex + "/" + stepCount + ": No more interactable elements: We go back");
                context.tag(AttributeScope.STEP, "no_more_interactables");
                context.executeScript("history.back()");
                context.sleep(2);
                context.takeScreenshot();
            } else {
                // nextInt's upper bound is exclusive, so with 4 candidates the index is 0 to 3,
                // each equally likely.
                final Interactable interactable = interactables.get(RandomUtils.nextInt(0, interactables.size()));
                context.intent("Monkey " + stepIndex + "/" + stepCount + ": We click at random: " + interactable.label);
                interactable.interact(context);
                context.sleep(2);
                context.takeScreenshot();
            }
        }
    }

    /**
     * Represents something that can be interacted with by a user.
     */
    private static abstract class Interactable {
        /**
         * In this class the label appears only in the intent message naming what was clicked.
         */
        public final String label;

        private Interactable(String label) {
            this.label = Preconditions.checkNotNull(label, "label");
        }

        public abstract void interact(RunnerContext context) throws IOException;

        @Nullable
        public static Interactable fromAnchor(WebDriver driver, WebElement anchor) {
            // Hidden or disabled anchors are skipped rather than failing.
            if (anchor.isDisplayed() && anchor.isEnabled()) {
                String href = anchor.getAttribute("href");
                // An <a> without an href attribute is skipped.
                if (href == null) {
                    return null;
                }
                String label;
                String text = anchor.getText();
                if (!StringUtils.isBlank(text)) {
                    label = text;
                } else {
                    List<WebElement> imgs = anchor.findElements(By.tagName("img"));
                    if (imgs.isEmpty()) {
                        throw new NotImplementedException("<a> without text or <img>, href: " + href + ": " + anchor);
                    }
                    label = StringUtils.substringAfterLast(imgs.get(0).getAttribute("src"), "/");
                }
                return new Interactable(label) {
                    @Override
                    public void interact(RunnerContext context) throws IOException {
                        // The locator is inferred only when the click happens, from the captured
                        // driver and element.
                        String locator = Locators.inferLocator(driver, anchor);
                        context.click(locator);
                    }
                };
            } else {
                return null;
            }
        }

        @Nullable
        public static Interactable fromButton(WebDriver driver, WebElement button) {
            // A visible, enabled button must have text; a button without text throws instead of
            // being skipped.
            if (button.isDisplayed() && button.isEnabled()) {
                String label;
                String text = button.getText();
                if (!StringUtils.isBlank(text)) {
                    label = text;
                } else {
                    throw new NotImplementedException("<button> without text: " + button);
                }
                return new Interactable(label) {
                    @Override
                    public void interact(RunnerContext context) throws IOException {
                        String locator = Locators.inferLocator(driver, button);
                        context.click(locator);
                    }
                };
            } else {
                return null;
            }
        }

        @Nullable
        public static Interactable fromInput(WebDriver driver, WebElement input) {
            if (input.isDisplayed() && input.isEnabled()) {
                String type = input.getAttribute("type");
                // Only inputs of type button, checkbox, radio or submit, in any letter case, are
                // clicked; a missing type or any other type, e.g. text, yields null.
                if (type != null && ArrayUtils.contains(new String[]{"button", "checkbox", "radio", "submit"}, type.toLowerCase(Locale.ENGLISH))) {
                    String label;
                    String value = input.getAttribute("value");
                    // The value attribute supplies the label; a blank value throws.
                    if (!StringUtils.isBlank(value)) {
                        label = value;
                    } else {
                        throw new NotImplementedException("<input> without value: " + input);
                    }
                    return new Interactable(label) {
                        @Override
                        public void interact(RunnerContext context) throws IOException {
                            String locator = Locators.inferLocator(driver, input);
                            context.click(locator);
                        }
                    };
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }
}
