package com.ixsaza.shike.event;

import com.google.gson.JsonObject;

/**
 * Carries the body of a raffle record answer.
 */
public class LotEvent {

	public final JsonObject body;

	public LotEvent(JsonObject body) {
		this.body = body;
	}
}
