package com.ixsaza.shike.event;

/**
 * Asks the main screen to open the raffle tab.
 */
public class DoLotEvent {
}
