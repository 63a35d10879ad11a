/*
 * Callback interface for an abort press, delivered as a PressedEvent.
 */
package it.quaretix.chat.tools;

import java.util.EventListener;

public interface OnAbortListener extends EventListener {
	public void onAbort(PressedEvent e);
}
