package com.ixsaza.shike.event;

/**
 * Asks the "me" screens to reload the profile.
 */
public class UpdateMeEvent {
}
