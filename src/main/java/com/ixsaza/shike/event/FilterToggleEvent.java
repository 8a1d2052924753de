/*
 * Event object carrying a mutable shown flag that is set at construction.
 */
package com.ixsaza.shike.event;

public class FilterToggleEvent {
	
	public boolean shown;
	
	public FilterToggleEvent(boolean shown){
		this.shown = shown;
	}

}
