package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Opens a URL in the current browser.
 */
public class GetCommand implements Command {

	public final String url;

	public GetCommand(final String url) {
		// Only null is refused; the URL is not checked for form here.
		this.url = Preconditions.checkNotNull(url, "url");
	}
}
