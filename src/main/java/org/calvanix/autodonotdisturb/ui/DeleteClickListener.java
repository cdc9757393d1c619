/*
 * Click handler for a row's delete button: it shows a yes/no dialog and hands itself to
 * ConfirmDeleteListener and CancelDeleteListener, which read its fields to act on the row.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.ui.ConditionsFragment.ConditionAdapter;
import org.calvanix.autodonotdisturb.ui.ConditionsFragment.ConditionViewHolder;

class DeleteClickListener implements OnClickListener 
{
	final ConditionViewHolder holder;
	final GroupedActivationCondition group;
	final ActivationCondition condition;
	final ConditionAdapter adapter;
	/**
	 * Index of the row when it was bound; ConfirmDeleteListener passes it to notifyItemRemoved, so
	 * it can differ from the current index if the list changed after binding.
	 */
	final int position;
	
	 DeleteClickListener(ConditionViewHolder holder,GroupedActivationCondition group, ActivationCondition condition,
			ConditionAdapter conditionAdapter, int position) {
		this.holder = holder;
		this.group = group;
		this.condition = condition;
		this.adapter = conditionAdapter;
		this.position = position;
	}

	@Override
	public void onClick(final View v) 
	{
		// Nothing is removed here; removal waits for the positive button.
		new AlertDialog.Builder(v.getContext()).setTitle(R.string.delete_condition_title).setMessage(R.string.delete_condition_message).setIcon(R.drawable.ic_delete)
		.setPositiveButton(android.R.string.yes, new ConfirmDeleteListener(this,v))
		.setNegativeButton(android.R.string.no, new CancelDeleteListener(this)).show();
	}
}
