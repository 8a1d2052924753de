/*
 * Event type with no fields and only the default constructor, so its class alone is what it
 * conveys.
 */
package com.ixsaza.shike.event;

public class UpdateMsgEvent {
}
