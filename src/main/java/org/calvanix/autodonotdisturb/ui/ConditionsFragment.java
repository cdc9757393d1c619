/*
 * Shows the child conditions of a grouped activation condition as a list of cards and lets the
 * user select, reorder, regroup and delete them. ConditionAdapter binds each child through
 * ConditionViewHolder, which uses a single-condition layout, or a chip list fed by
 * SubConditionAdapter when the child is a ConditionGroup that has conditions. A short tap goes to
 * onItemClick, while a long press, or any tap while something is selected, toggles the adapter's
 * selection set that the row menu actions read. The AND/OR buttons call splitGroupAt to regroup
 * the fragment's condition before changing its operator, and those handlers then call saveProfile.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.ConditionGroup;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;
import org.calvanix.autodonotdisturb.premium.PremiumStatusManager;
import org.calvanix.autodonotdisturb.profiles.Profile;

/**
 * Works on the GroupedActivationCondition, profile and repeat count held by
 * ActivationConditionFragment.
 */
public class ConditionsFragment extends ActivationConditionFragment<GroupedActivationCondition> 
{
	
	
	
	
	 /**
	  * Created in setupRecycler during onCreateView, so it is null before the view exists;
	  * restoreState checks for that.
	  */
	 private ConditionAdapter adapter;
	
	 /**
	  * Subclasses supply onItemClick; the adapter owns the selection set that the row menu actions
	  * read and change.
	  */
	 public static abstract class ConditionAdapter extends RecyclerView.Adapter<ConditionViewHolder>
	 {
		 /**
		  * The group whose children are the rows; getItemCount treats null as an empty list, and
		  * reload replaces it with the fragment's current condition.
		  */
		 GroupedActivationCondition group;
		 
		 ConditionsFragment fragment;
		 
		 /**
		  * Conditions the user has marked; entries are pruned against the group's current children
		  * each time getSelected runs.
		  */
		 private List<ActivationCondition> selected = new ArrayList<>();
		 
		public ConditionAdapter(ConditionsFragment fragment,GroupedActivationCondition group) {
				super();
				this.group = group;
				this.fragment = fragment;
			}
		 
		 /**
		  * Adds without a duplicate check; the toggles in this code call isSelected first, so
		  * through them a condition goes in once.
		  */
		 public void select(ActivationCondition condition)
		 {
			 selected.add(condition);
		 }
		 
		 public ConditionsFragment getFragment()
		 {
			 return fragment;
		 }
		 
		 public void deselect(ActivationCondition condition)
		 {
			 selected.remove(condition);
		 }
		 
		 /**
		  * Drops entries that are no longer children of the group, e.g. after a delete or regroup,
		  * and returns a copy, so callers may add to it without changing the selection.
		  */
		 public List<ActivationCondition> getSelected()
		 {
			 for(ActivationCondition cond : new ArrayList<ActivationCondition>(selected))
			 {
				 if(!group.getChildConditions().contains(cond))
				 {
					 selected.remove(cond);
				 }
			 }
			 return new ArrayList<>(selected);
		 }
		 
		 public boolean isSelected(ActivationCondition condition)
		 {
			 return selected.contains(condition);
		 }
		 
		 /**
		  * Goes through getSelected, so a stale entry left from a removed child does not count as
		  * a selection.
		  */
		 public boolean hasSelection()
		 {
			 return getSelected().size() > 0;
		 }
		 
		 /**
		  * Rereads the fragment's condition, which restoreState may have replaced, and redraws
		  * every row.
		  */
		 public void reload()
		 {
			 this.group = fragment.getActivationCondition();
			 notifyDataSetChanged();
		 }
		 
		@Override
		public void onBindViewHolder(final ConditionViewHolder holder, final int position) 
		{
			Context con = holder.card.getContext();
			final ActivationCondition condition = group.getChildConditions().get(position);
			// The last row is flagged so its AND/OR buttons act as add-next buttons instead of
			// joining it to a following row.
			holder.bind(this,position,group,condition,position == group.getChildConditions().size()-1);
			// Decides between a plain tap and a selection toggle when the finger lifts, by how
			// long the press lasted.
			holder.card.setOnTouchListener(new OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					//has the click lasted for over half a second?
					boolean isLongPress = (event.getEventTime() - event.getDownTime()) > 500;
					// Only the down event is remembered, so an up without a preceding down on this
					// holder is ignored.
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					 {
						 holder.pressEvent = event; 
					 }
					 else if(event.getAction() == MotionEvent.ACTION_UP && holder.pressEvent != null)
					 {
						 //has it lasted for more than 500 millis, or is something selected?
						if(isLongPress || hasSelection())
						{
							//toggle selection, since this was a long click or we are in select mode
							if(isSelected(condition))
							{
								deselect(condition);
							}
							else
							{
								select(condition);
							}
							// Uses the holder's current adapter position rather than the bound
							// one, so the right row redraws even if rows moved.
							notifyItemChanged(holder.getBindingAdapterPosition());
						}
						else
						{
							//this is a normal short, simple click
							onItemClick(v,condition);
						}
						// Cleared so the next up needs a fresh down.
						holder.pressEvent = null; 
					 }
					 //if the click has lasted for over half a second, highlight the item in the list
					 if(isLongPress)
					 {
						 // Any event arriving after 500 ms, such as a move at 600 ms, tints the
						 // card before the finger is lifted.
						 holder.highlight();
					 }
					// Returning false leaves the event unconsumed, so the card's own touch
					// handling still runs.
					return false;
				}
			});
		}

		@Override
		public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_condition, parent, false);
			return new ConditionViewHolder(this, view);
		}



		@Override
		public int getItemCount() 
		{
			//return the size of the group, or 0 if it is null
			return group == null ? 0 : group.getChildConditions().size();
		} 
		
		/**
		 * Called for a short tap when nothing is selected, and for chip taps inside a group row.
		 */
		public abstract void onItemClick(View view, ActivationCondition condition);
		
		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
		
		
		
	 }
	 
	 /**
	  * Holds one row's views; each bind switches the card between the single layout and the group
	  * chip layout.
	  */
	 public static class ConditionViewHolder extends RecyclerView.ViewHolder
	 {
		TextView titleView;
		/**
		 * Captured before any tint, so bind can restore the card when a row is neither selected
		 * nor bypassed.
		 */
		ColorStateList defaultCardColor;
		CardView card;
		TextView detailView;
		Button andButton,orButton;
		ImageButton menuButton;
		RecyclerView subList;
		TextView badge;
		LinearLayout container;
		ImageButton deleteButton;
		ImageView iconView;
		
		//group layout viewgroups
		RelativeLayout singleContent,groupContent;
		TextView groupLabel;
		SubConditionAdapter subAdapter;
		
		/**
		 * Copy of the down event on the chip list, used to measure drift; set to null once a pan
		 * is detected.
		 */
		private MotionEvent downEvent;
		/**
		 * The down event seen by the card listener; non-null means the next up should be handled.
		 */
		private MotionEvent pressEvent;
		
		public ConditionViewHolder(final ConditionAdapter adapter, View view) {
			super(view);
			//assign all views
			this.container = view.findViewById(R.id.condition_container);
			this.card = view.findViewById(R.id.condition_card);
			this.defaultCardColor = card.getCardBackgroundColor();
			
			//single and group views
			this.singleContent = view.findViewById(R.id.single_content);
			this.groupLabel  = view.findViewById(R.id.group_label);
			this.groupContent = view.findViewById(R.id.group_content);
			this.subList = view.findViewById(R.id.sub_condition_list);
			this.titleView = view.findViewById(R.id.condition_title);
			this.detailView = view.findViewById(R.id.condition_detail);
			this.iconView = view.findViewById(R.id.condition_icon);
			
			//common views
			this.menuButton = view.findViewById(R.id.condition_menu_button);
			this.badge = view.findViewById(R.id.condition_badge);
			this.deleteButton = view.findViewById(R.id.condition_delete_button);
			this.andButton = view.findViewById(R.id.and_button);
			this.orButton = view.findViewById(R.id.or_button);
			
			// Chips are laid out in wrapping rows, one chip per member of a group condition.
			FlexboxLayoutManager manager = new FlexboxLayoutManager(view.getContext(), FlexDirection.ROW, FlexWrap.WRAP);
			subList.setLayoutManager(manager);
			// Each holder owns its chip adapter but shares the parent adapter, so chip taps reach
			// the parent's onItemClick.
			this.subAdapter = new SubConditionAdapter(adapter);
			subList.setAdapter(subAdapter);
			subList.setClickable(true);
			subList.setFocusable(true);
		}
		
		/**
		 * Tints the card with the selection colour; the next bind resets it.
		 */
		private void highlight()
		{
			Resources r = card.getContext().getResources();
			card.setCardBackgroundColor(r.getColor(R.color.condition_highlight));
		}
		
		
		
		
		/**
		 * Resets every listener and colour on each call, because recycled holders keep the
		 * previous row's state.
		 */
		public void bind(final ConditionAdapter adapter, final int position, final GroupedActivationCondition group, @Nullable final ActivationCondition condition, boolean isLast) 
		{
			// A null child hides the whole row instead of drawing an empty card.
			if(condition == null)
			{
				container.setVisibility(View.GONE);
				return;
			}
			container.setVisibility(View.VISIBLE);
			//handle the context menu button
			menuButton.setOnClickListener(new MenuClickListener(this,adapter,condition,group,position,isLast));
			
			//set the visibility of the badge
			if(condition.isBypassed())
			{
				badge.setVisibility(View.VISIBLE);
			}
			else
			{
				badge.setVisibility(View.GONE);
			}
			
			//handle the item being selected
			if(adapter.isSelected(condition))
			{
				// The selection colour takes precedence over the bypass colour when both apply.
				highlight();
			}
			else
			{
				//see if this condition is bypassed. If so, highlight the list item slightly
				if(condition.isBypassed())
				{
					card.setCardBackgroundColor(card.getContext().getResources().getColor(R.color.condition_bypassed));
					//highlight
				}
				else
				{
					card.setCardBackgroundColor(defaultCardColor);
				}
			}
			// The delete listener captures this bind's group, condition and position.
			deleteButton.setOnClickListener(new DeleteClickListener(this, group, condition, adapter, position));;
			
			//Bind the logic buttons
			
			if(isLast)
			{
				//last ones in the list should have no selected tabs
				tintOperator(adapter.getFragment(), card.getContext(),andButton,false);
				// Neither operator is lit on the last row, since no row follows it.
				tintOperator(adapter.getFragment(), card.getContext(),orButton,false);
				andButton.setOnClickListener(operatorClickListener(group, adapter, GroupedActivationCondition.Operator.AND,condition));
				orButton.setOnClickListener(operatorClickListener(group, adapter, GroupedActivationCondition.Operator.OR,condition));
			}
			else
			{
				// With an UNDEFINED operator both flags are false, so both buttons stay untinted
				// and AND becomes the inactive button.
				boolean and = group.getOperator().equals(GroupedActivationCondition.Operator.AND);
				boolean or = group.getOperator().equals(GroupedActivationCondition.Operator.OR);
				
				tintOperator(adapter.getFragment(), card.getContext(),andButton,and);
				tintOperator(adapter.getFragment(), card.getContext(),orButton,or);
				//only allow action on opposite of active operator
				Button active = and ? andButton : orButton;
				Button inactive = and ? orButton : andButton;
				active.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Don't do anything, as we are already active
					}
				});
				inactive.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Splits the group after this row, then flips the operator. For rows A, B,
						// C joined by OR, pressing AND on B calls splitGroupAt with 1: A and B
						// form the first part, wrapped in a new group with OR, C is the second
						// part, and the outer operator is then set to AND.
						adapter.getFragment().splitGroupAt(v.getContext(),group.getChildConditions().indexOf(condition));
						group.setOperator(v.getContext(), and ? GroupedActivationCondition.Operator.OR : GroupedActivationCondition.Operator.AND);
						adapter.notifyDataSetChanged();
						adapter.getFragment().saveProfile(v.getContext());
					}
				});
			}
			
			
			//bind the info of this combination view- either group or single
			if((condition instanceof ConditionGroup) && (((ConditionGroup)condition).hasConditions(card.getContext())))
			{
				// A ConditionGroup is shown as chips only when hasConditions is true; otherwise it is
				// shown like a single condition.
				bindGroup(adapter, group, (ConditionGroup)condition);
			}
			else
			{
				// Used for plain conditions and for a ConditionGroup that reports no conditions.
				bindSingle(adapter, group, condition);
			}
		}
		
		
		/**
		 * The title comes from the condition's descriptor and the detail from the condition
		 * itself; the chip adapter is detached so a recycled group row keeps no group.
		 */
		protected void bindSingle(ConditionAdapter adapter, ActivationCondition group, ActivationCondition condition)
		{
			groupContent.setVisibility(View.GONE);
			singleContent.setVisibility(View.VISIBLE);
			Context con = card.getContext();
			titleView.setText(condition.getDescriptor(con).getTitle(con));
			detailView.setText(condition.getTitle(con));
			iconView.setImageResource(condition.getDescriptor(con).getIconResId(con));
			subAdapter.setGroup(null);
		}
		
		/**
		 * Shows the group's members as chips and gives the chip area the same tap, long-press and
		 * selection behaviour as the card.
		 */
		protected void bindGroup(final ConditionAdapter adapter, ActivationCondition group, final ConditionGroup conditionGroup)
		{
			groupContent.setVisibility(View.VISIBLE);
			singleContent.setVisibility(View.GONE);
			subAdapter.setGroup(conditionGroup);
			subAdapter.notifyDataSetChanged();
			// An up counts as a tap only if the finger moved less than 30 pixels on each axis from
			// the down point; anything further is treated as a pan.
			subList.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//has the click lasted for over half a second?
					boolean isLongPress = (event.getEventTime() - event.getDownTime()) > 500;
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						 // A copy: the framework recycles the event it passes in.
						 downEvent = MotionEvent.obtain(event);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP && downEvent != null)
					{
						final int DRIFT_SLOP = 30;
						// For a down at (100,100), an up at (120,110) is a tap, while an up at
						// (140,100) is a pan and clears downEvent.
						if(Math.abs(downEvent.getX() - event.getX()) < DRIFT_SLOP && Math.abs(downEvent.getY() - event.getY()) < DRIFT_SLOP)
						{
							//Seems like this was a click
							//toggle selection, since this was a long click or we are in select mode
							if(isLongPress || adapter.hasSelection())
							{
								//this is a long click
								if(adapter.isSelected(conditionGroup))
								{
									adapter.deselect(conditionGroup);
								}
								else
								{
									adapter.select(conditionGroup);
								}
								// Redraws this holder's current row so the highlight follows the
								// new selection state.
								adapter.notifyItemChanged(getBindingAdapterPosition());
							}
							else
							{
								//it was not a long click
								adapter.onItemClick(v,conditionGroup);
							}
							//return true to consume the event, now that we are happy with it
							return true;
						}
						else
						{
							//reset the event because this is just the end of a panning motion
							//and it should be reset
							downEvent = null;
						}
						
					}
					//if the drift has not exceeded the slop limit and the click has lasted for over half a second, highlight the item in the list
					if(downEvent != null)
					{
						//check the slop limit
						final int DRIFT_SLOP = 30;
						// While pressed, the card is tinted once 500 ms pass without drifting past
						// the slop, giving long-press feedback before the finger lifts.
						if(Math.abs(downEvent.getX() - event.getX()) < DRIFT_SLOP && Math.abs(downEvent.getY() - event.getY()) < DRIFT_SLOP && isLongPress)
						{
							//still not dragging, highlight it
							highlight();
						}
					}
					
					// Events that are not a completed tap stay unconsumed, so the list's own
					// scrolling keeps working.
					return false;
				}
			});
			// The label text is the group's own description.
			groupLabel.setText(conditionGroup.getDescription(card.getContext()));
		}


		/**
		 * Handler for the last row's AND/OR buttons. An undefined operator, or a group of at most
		 * one child, first takes the pressed operator; if it still differs, the group is split
		 * after this row and switched. E.g. pressing OR on the last of three AND rows splits at
		 * index 2: all three form the first part, wrapped in a new AND group, the second part is
		 * empty, and the outer group becomes OR. The profile is then saved and the add-condition
		 * editor opened.
		 */
		protected OnClickListener operatorClickListener(final GroupedActivationCondition group, 
														final ConditionAdapter adapter,
														final GroupedActivationCondition.Operator operator,
														final ActivationCondition condition)
		{
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					//set the operator of the new active condition to the operator, if it
					//is not set
					if(group.getOperator().equals(GroupedActivationCondition.Operator.UNDEFINED) 
							|| group.getChildConditions().size() <= 1)
					{
						group.setOperator(v.getContext(), operator);
					}
					//if the operator is the same, don't break the group off
					if(!group.getOperator().equals(operator))
					{
						adapter.getFragment().splitGroupAt(v.getContext(),group.getChildConditions().indexOf(condition));
						group.setOperator(v.getContext(), operator);
						adapter.notifyDataSetChanged();
					}
					adapter.getFragment().saveProfile(v.getContext());
					adapter.getFragment().openEditor(v.getContext());
				}

			};
		}
		
		/**
		 * Wraps the current background so the tint applies to it, then sets the tinted drawable
		 * back on the button.
		 */
		protected void tintOperator(ConditionsFragment fragment, Context con, Button button,boolean selected)
		{
			Drawable d = DrawableCompat.wrap(button.getBackground());
			DrawableCompat.setTint(d, ContextCompat.getColor(con, selected ? R.color.operator_selected :  R.color.operator_unselected));
			button.setBackground(d);
		}
	 }
	
	 /**
	  * The anonymous subclass answers a tap by letting the condition prompt the user with the
	  * profile, host activity and repeat count.
	  */
	 private void setupRecycler(View view)
	 {

		 RecyclerView recycler = view.findViewById(R.id.conditions_list);
		 recycler.setLayoutManager(new LinearLayoutManager(getContext()));
		 this.adapter = new ConditionAdapter(this,getActivationCondition()) 
		 {
			 @Override
			 public void onItemClick(View view,ActivationCondition condition) 
			 {
				condition.promptUser(getProfile(), ConditionsFragment.this.getActivity(), getRepeatCount());
			 }
		 };
		 recycler.setAdapter(adapter);
		 
	 }
	 
	 /**
	  * Runs after the base class restores profile and condition; the adapter exists only once the
	  * view has been created.
	  */
	 @Override
	public void restoreState(Bundle savedInstance,Profile profile) {
		super.restoreState(savedInstance,profile);
		if(adapter != null)
		{
			adapter.reload();
		}
	}

	/**
	 * Sets the activity title and back arrow, builds the list and wires the empty-state card to
	 * open the editor.
	 */
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		//set title
		Activity a = getActivity();
		if(a != null)
		{
			a.setTitle(getDescription(a));
		}
		if(a instanceof MainActivity)
		{
			((MainActivity)a).showBackArrow();
		}
		View view = inflater.inflate(R.layout.fragment_conditions, container,false);
		this.setupRecycler(view);
		emptyHint = view.findViewById(R.id.empty_hint_card);
		emptyHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditor(v.getContext());
			}
		});
		// Needs emptyHint assigned first, or refreshEmptyState does nothing.
		refreshEmptyState();
		return view;
	 }
	 
	 /**
	  * Card shown when the group has no children; null until onCreateView runs.
	  */
	 private CardView emptyHint;
	 
	 /**
	  * Opens the add-condition list, only inside MainActivity. It proceeds when there is no
	  * profile, the user has premium access, or hasMinimumConditions is false for the profile;
	  * otherwise a premium dialog is shown instead.
	  */
	 protected void openEditor(Context context)
	 {
			FragmentActivity a = getActivity();
			if(a instanceof MainActivity)
			{
				if(profile == null || PremiumStatusManager.ensureInstance(context).hasPremiumAccess(context) || !profile.hasMinimumConditions())
				{
					ActivationConditionListFragment f = new ActivationConditionListFragment();
					f.setProfile(profile);
					f.setActivationCondition(getActivationCondition());
					f.setRepeatCount(getRepeatCount());
					((MainActivity)a).showFragment(-1, context.getString(R.string.add_condition_title), f, true,false);
				}
				else
				{
					((MainActivity)a).showPremiumRequiredDialog(context.getString(R.string.premium_required_message));
				}
			}
	 }

	/**
	 * Regroups the fragment's condition at index i: entries 0 to i form the first part and the
	 * rest the second. A part with one entry is added back alone, a part with more is wrapped in a
	 * new group with the current operator, and an empty part is skipped.
	 */
	public void splitGroupAt(Context context, int i) 
	{
		GroupedActivationCondition cond = getActivationCondition();
		if(cond == null)
		{
			return;
		}
		List<ActivationCondition> entries = cond.getChildConditions();
		// An out-of-range index, including -1 from indexOf on a condition not in the group, leaves
		// the group unchanged.
		if(i < 0 || i >= entries.size()) 
		{
			return;
		}
		List<ActivationCondition> firstPart = entries.subList(0, Math.min(i+1,entries.size()));
		// When i is the last index the second part is empty, e.g. i = 2 with three entries.
		List<ActivationCondition> secondPart = (i+1) == entries.size() ? new ArrayList<ActivationCondition>() {} : entries.subList(i+1,entries.size());
		
		// The parent is emptied before the parts are added back, so the parts become its only
		// children.
		cond.removeAll(context,getProfile());
		if(firstPart.size() > 0)
		{
			if(firstPart.size() == 1)
			{
				cond.addCondition(context, firstPart.get(0));
			}
			else
			{
				GroupedActivationCondition c = new GroupActivationConditionImpl(context, cond.getOperator(),firstPart);
				cond.addCondition(context,c);
			}
		}
		if(secondPart.size() > 0)
		{
			if(secondPart.size() == 1)
			{
				cond.addCondition(context, secondPart.get(0));
			}
			else
			{
				GroupedActivationCondition c = new GroupActivationConditionImpl(context, cond.getOperator(),secondPart);
				cond.addCondition(context,c);
			}
		}
		
	}
	
	 /**
	  * The hint shows only for a loaded group with no children; nothing happens before the view or
	  * condition exists.
	  */
	 protected void refreshEmptyState()
	 {
		if(emptyHint != null && getActivationCondition() != null)
		{
			if(getActivationCondition().getChildConditions().size() > 0)
			{
				//Not empty
				
				emptyHint.setVisibility(View.GONE);
			}
			else
			{
				//empty
				emptyHint.setVisibility(View.VISIBLE);
			}
		}
	 }
	 
	 /**
	  * Feeds the chips of one group row; bindGroup sets its group and bindSingle clears it.
	  */
	 public static class SubConditionAdapter extends RecyclerView.Adapter<SubConditionViewHolder>
	 {
		 private ConditionGroup subGroup;
		 private ConditionAdapter parent;
		 
		 public SubConditionAdapter(ConditionAdapter parent)
		 {
			 this.parent = parent;
		 }
		@Override
		public void onBindViewHolder(@NonNull SubConditionViewHolder holder, int position) 
		{
			// With no group, or a null member, the chip is left unbound.
			if(subGroup == null) return;
			ActivationCondition condition = subGroup.getConditions().get(position);
			if(condition == null) return;
			holder.bind(parent,position,subGroup,condition);
		}

		@Override
		@NonNull
		public SubConditionViewHolder onCreateViewHolder(@NonNull ViewGroup parentView, int viewType) 
		{
			View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.item_sub_condition, parentView, false);
			return new SubConditionViewHolder(view);
		}
		public void setGroup(ConditionGroup group)
		{
			this.subGroup= group;
		}

		@Override
		public int getItemCount() {
			// Zero chips when no group is attached.
			if(subGroup == null) return 0;
			return subGroup.getConditions().size();
		}
		
		
		
	 }
	 
	 /**
	  * One chip for one member of a group condition.
	  */
	 public static class SubConditionViewHolder extends RecyclerView.ViewHolder
	 {
		 private ImageView icon;
		 private TextView label;
		 private CardView card;
		 private LinearLayout content;
		public SubConditionViewHolder(View itemView)
		{
			super(itemView);
			icon = itemView.findViewById(R.id.sub_condition_icon);
			label = itemView.findViewById(R.id.sub_condition_label);
			card = itemView.findViewById(R.id.sub_condition_card);
			content = itemView.findViewById(R.id.sub_condition_content);
			card.setClickable(false);
			card.setFocusable(false);
			content.setClickable(false);
			content.setFocusable(false);
		}
		
		/**
		 * Any chip tap opens the enclosing group, not the chip's own condition, through the parent
		 * adapter's onItemClick.
		 */
		public void bind(ConditionAdapter adapter, int pos, ActivationCondition group, @Nullable ActivationCondition condition)
		{
			Context con = icon.getContext();
			icon.setImageResource(condition.getDescriptor(con).getIconResId(con));
			OnClickListener clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					android.widget.Toast.makeText(view.getContext(), "CLICK", android.widget.Toast.LENGTH_SHORT);
					adapter.onItemClick(view,group);
				}
			};
			label.setText(condition.getSummary(con));
			card.setOnClickListener(clickListener);
			content.setOnClickListener(clickListener);
		}
		
	 }
}
