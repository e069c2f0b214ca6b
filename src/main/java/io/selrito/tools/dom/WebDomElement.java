/*
 * Adapts a Selenium WebElement to DomElement by passing each call straight to it.
 */
package io.selrito.tools.dom;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.openqa.selenium.WebElement;

/**
 * DomElement backed by a live WebElement.
 */
public class WebDomElement implements DomElement {
    final WebElement webElement;

    public WebDomElement(WebElement webElement) {
        // A null element is refused here rather than at first use.
        this.webElement = Preconditions.checkNotNull(webElement, "webElement");
    }

    /**
     * Nothing is cached, so each getter reads the page at call time.
     */
    @Override
    public String getTagName() {
        return webElement.getTagName();
    }

    @Override
    @Nullable
    public String getAttribute(String name) {
        return webElement.getAttribute(name);
    }

    @Override
    @Nullable
    public String getText() {
        return webElement.getText();
    }
}
