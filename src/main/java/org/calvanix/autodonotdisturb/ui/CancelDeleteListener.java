/*
 * Negative-button handler for the delete confirmation dialog; it changes nothing, so the condition
 * stays and the dialog just closes.
 */
package org.calvanix.autodonotdisturb.ui;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener 
{
	final DeleteClickListener deleteClickListener;

	 CancelDeleteListener(DeleteClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Do nothing, so close the dialog
	}
}
