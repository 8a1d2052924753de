/*
 * Immutable event object carrying one message string that is set at construction.
 */
package com.ixsaza.shike.event;

public class JPushEvent {

	public final String message;

	public JPushEvent(String message) {
		this.message = message;
	}
}
