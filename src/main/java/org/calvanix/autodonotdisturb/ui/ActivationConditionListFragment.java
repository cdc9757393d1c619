/*
 * Lets the user add a condition to a ConditionCollection. The collection's child descriptors fill
 * a RecyclerView, and tapping one creates a condition, adds it to the collection, saves the
 * profile and pops this screen. Non-grouped conditions then prompt for their settings, using the
 * profile and activity captured before the pop. The nested adapter only binds cards and forwards
 * taps to its abstract onItemClick, which the fragment supplies.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.ConditionCollection;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.profiles.Profile;

public class ActivationConditionListFragment extends ActivationConditionFragment<ConditionCollection> {
	/**
	 * Builds the list from the descriptors the edited collection offers as children. With no
	 * collection the list is empty but still gets an adapter, so binding simply runs over zero
	 * items.
	 */
	private void setupConditionList(View rootView){
		RecyclerView list = rootView.findViewById(R.id.X4);

		list.setLayoutManager(new LinearLayoutManager(getContext()));
		List<ConditionDescriptor> children = new ArrayList<>();
		if (getActivationCondition() != null){
			children.addAll(getActivationCondition().getChildDescriptors(getContext()));
		}
		// The anonymous adapter supplies the tap action. A fresh condition is built from the
		// tapped descriptor, and getActivationCondition() is read again at tap time rather than
		// captured during setup.
		list.setAdapter(new ActivationConditionAdapter(children){
			@Override
			public void onItemClick(View view, ConditionDescriptor descriptor) {
				ActivationCondition c = descriptor.createCondition(view.getContext());
				if (getActivationCondition() == null){
					return;
				}

				// A collection that is already full ends the tap here, with no removal, save or
				// prompt.
				if (getActivationCondition().isFull(getContext())){
					getParentFragmentManager().popBackStack();
					return;
				}

				// The change is saved before the prompt runs. Profile and host activity are
				// captured in finals before popBackStack() and are used afterwards.
				getActivationCondition().addCondition(view.getContext(), c);
				saveProfile(view.getContext());
				final Profile profile = getProfile();

				final FragmentActivity fragmentActivity = getActivity();

				getParentFragmentManager().popBackStack();

				// Grouped conditions get no prompt here. Every other kind is handed the profile,
				// the captured activity and getRepeatCount() to ask for its settings after this
				// screen has been popped.
				if (!(c instanceof GroupedActivationCondition)) {
					c.promptUser(profile, fragmentActivity, getRepeatCount());
				}
			}
		});

		// Runs after the adapter is set. Opening the picker for a collection that is already full
		// pops this screen at once.
		if (getActivationCondition() != null && getActivationCondition().isFull(getContext())){
			getParentFragmentManager().popBackStack();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();

		if (activity != null) {
			activity.setTitle(R.string.A8);
		}

		if (activity instanceof MainActivity) {
			((MainActivity) activity).showBackArrow();
		}

		View view = inflater.inflate(R.layout.t0, container, false);
		setupConditionList(view);
		return view;
	}

	public static class ActivationConditionViewHolder extends RecyclerView.ViewHolder {
		CardView cardView;
		TextView titleText;
		TextView subtitleText;
		ImageView iconView;

		public ActivationConditionViewHolder(View itemView) {
			super(itemView);
			cardView = itemView.findViewById(R.id.Y4);
			titleText = itemView.findViewById(R.id.b5);
			subtitleText = itemView.findViewById(R.id.Z4);
			iconView = itemView.findViewById(R.id.a5);
		}

		/**
		 * A null descriptor hides the whole card instead of leaving old text visible. A non-null
		 * one makes the card visible again, which matters because a recycled holder may have been
		 * hidden before.
		 */
		public void bind(@Nullable ConditionDescriptor descriptor){
			Context context = cardView.getContext();

			if (descriptor == null){
				cardView.setVisibility(View.GONE);
				return;
			} else {
				cardView.setVisibility(View.VISIBLE);
			}

			titleText.setText(descriptor.getTitle(context));
			subtitleText.setText(descriptor.getSummary(context));
			iconView.setImageResource(descriptor.getIconResId(context));
		}
	}

	public static abstract class ActivationConditionAdapter extends RecyclerView.Adapter<ActivationConditionViewHolder> {
		/**
		 * Kept as passed in, so the adapter reads the caller's list; getItemCount and
		 * onBindViewHolder both use it.
		 */
		List<ConditionDescriptor> descriptors;

		public ActivationConditionAdapter(List<ConditionDescriptor> descriptors){
			this.descriptors = descriptors;
		}

		@Override
		public void onBindViewHolder(ActivationConditionViewHolder holder, int position){
			Context context = holder.cardView.getContext();

			ConditionDescriptor descriptor = null;
			if (position >= 0 && position < descriptors.size()){
				descriptor = descriptors.get(position);
			}

			FrameLayout container = holder.cardView;

			holder.bind(descriptor);

			final ConditionDescriptor clickedDescriptor = descriptor;
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(v, clickedDescriptor);
				}
			});
		}

		public abstract void onItemClick(View v, ConditionDescriptor descriptor);

		@Override
		public ActivationConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cap_a0, parent, false);
			return new ActivationConditionViewHolder(v);
		}

		@Override
		public int getItemCount() {
			return descriptors.size();
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
	}
}
