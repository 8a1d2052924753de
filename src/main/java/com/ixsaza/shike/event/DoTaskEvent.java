package com.ixsaza.shike.event;

/**
 * Asks the main screen to open the task tab.
 */
public class DoTaskEvent {
}
