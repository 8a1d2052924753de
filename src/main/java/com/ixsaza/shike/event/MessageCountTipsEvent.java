package com.ixsaza.shike.event;

/**
 * Carries the count of unread system messages.
 */
public class MessageCountTipsEvent {
	public int count = 0;

	public MessageCountTipsEvent(int count) {
		this.count = count;
	}
}
