/*
 * Positive-button handler for the delete dialog: it removes the condition from its group, updates
 * the list and empty hint, then saves the profile, reading all of this state from the
 * DeleteClickListener that opened the dialog.
 */
package org.calvanix.autodonotdisturb.ui;

import android.content.DialogInterface;
import android.view.View;

class ConfirmDeleteListener implements DialogInterface.OnClickListener 
{
	final DeleteClickListener deleteClickListener;
	final View view;
	 ConfirmDeleteListener(DeleteClickListener deleteClickListener,
			View v) {
		this.deleteClickListener = deleteClickListener;
		this.view = v;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		deleteClickListener.group.removeCondition(view.getContext(), deleteClickListener.condition, deleteClickListener.adapter.getFragment().getProfile());
		// Position is the index from bind time.
		deleteClickListener.adapter.notifyItemRemoved(deleteClickListener.position);
		deleteClickListener.adapter.getFragment().refreshEmptyState();
		//refresh the list, then save the changes now that the deletion is confirmed
		deleteClickListener.adapter.notifyDataSetChanged();
		deleteClickListener.adapter.getFragment().saveProfile(view.getContext());
	}
}
