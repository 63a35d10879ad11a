/*
 * Callback interface for a confirm press, delivered as a PressedEvent.
 */
package it.quaretix.chat.tools;

import java.util.EventListener;

public interface OnConfirmListener extends EventListener {
	public void onConfirm(PressedEvent e);
}
