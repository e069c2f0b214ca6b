package io.selrito.tools.dom;

import javax.annotation.Nullable;

/**
 * Read-only view of one element; only tag name, attributes and text are exposed.
 */
public interface DomElement {
    /**
     * Analogous to {@link org.openqa.selenium.WebElement#getTagName()}.
     */
    String getTagName();

    /**
     * Analogous to {@link org.openqa.selenium.WebElement#getAttribute(String)}.
     */
    @Nullable
    String getAttribute(String name);

    /**
     * Analogous to {@link org.openqa.selenium.WebElement#getText()}.
     */
    @Nullable
    String getText();
}
