package com.ixsaza.shike.event;

/**
 * Carries the new cash password, or "" when it was removed.
 */
public class AddCashPwdEvent {

	public final String message;

	public AddCashPwdEvent(String message) {
		this.message = message;
	}
}
