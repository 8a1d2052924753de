package com.ixsaza.shike.event;

/**
 * Carries the newly bound Alipay account.
 */
public class AddAlipayEvent {

	public final String message;

	public AddAlipayEvent(String message) {
		this.message = message;
	}
}
