/*
 * Immutable event object carrying a single message string, fixed when it is constructed.
 */
package com.ixsaza.shike.event;

public class AjaxRefreshEvent {
	
	public final String message;
	
	public AjaxRefreshEvent(String message) {
		this.message = message;
	}
}
