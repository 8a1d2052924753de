/*
 * Event object carrying an integer count; the constructor always overwrites the zero initializer.
 */
package com.ixsaza.shike.event;

public class ChatCountTipsEvent {
	public int count = 0;
	
	public ChatCountTipsEvent(int count){
		this.count = count;
	}
}
