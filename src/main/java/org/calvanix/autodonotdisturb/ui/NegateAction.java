/*
 * Toggles negation of one row: a NotActivationCondition is replaced by its first child, and any
 * other condition by a new NotActivationCondition wrapping it. The replacement takes the
 * original's bound position, then the list, empty hint and saved profile are updated.
 */
package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;
import android.view.View;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.NotActivationCondition;
import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

class NegateAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;
	final View view;
	 NegateAction(MenuClickListener menuClickListener, View v) {
		this.menuClickListener = menuClickListener;
		this.view = v;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		//Unwrap a not condition, or wrap this condition in a new one
		ActivationCondition newCondition;
		
		if(menuClickListener.condition instanceof NotActivationCondition)
		{
			// An empty Not yields null, and the whole swap below is skipped; the menu also hides
			// this entry in that case.
			newCondition = ((NotActivationCondition)menuClickListener.condition).getChildConditions().isEmpty() ? null : ((NotActivationCondition)menuClickListener.condition).getChildConditions().get(0);
		}
		else
		{
			newCondition = new NotActivationCondition();
			((NotActivationCondition)newCondition).addCondition(view.getContext(), menuClickListener.condition);
		}
		
		if(newCondition != null)
		{
			//swap the old condition for the new one at the same position
			menuClickListener.group.removeCondition(view.getContext(), menuClickListener.condition, menuClickListener.adapter.getFragment().getProfile());
			// Removing first shifts later rows up, so inserting at the old position puts the new
			// condition where the old one was, e.g. removed from index 2 of five and inserted
			// again at 2.
			menuClickListener.group.addConditions(view.getContext(), menuClickListener.position, newCondition);
			menuClickListener.adapter.notifyDataSetChanged();
			menuClickListener.adapter.getFragment().refreshEmptyState();
			menuClickListener.adapter.getFragment().saveProfile(view.getContext());
		}
	}
}
