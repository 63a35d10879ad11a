/*
 * Event object passed to OnAbortListener and OnConfirmListener, carrying only its source.
 */
package it.quaretix.chat.tools;

import java.util.EventObject;

public class PressedEvent extends EventObject {
	private static final long serialVersionUID = 999999999999999L;
	
	public PressedEvent(Object source) {
		super(source);
	}
	
}
