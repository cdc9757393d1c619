/*
 * Queues each filter request as a Handler message with id 100 and drops any earlier queued
 * request, so only the newest text reaches the base class filtering after the delay. A progress
 * bar, if one is set, is shown when a request is queued and hidden when filtering completes.
 */
package org.calvanix.autodonotdisturb.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

// Postpones filtering until the user has stopped typing for the configured delay.
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	/**
	 * Milliseconds a request waits in the queue; typing again within this time replaces it.
	 */
	private int autoCompleteDelay = 500;
	private ProgressBar loadingIndicator;
	/**
	 * Runs the deferred base-class filtering on the Handler's thread. obtainMessage(what, obj)
	 * leaves arg1 at 0, so the keyCode is not passed on.
	 */
	private final Handler filterHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};

	public DelayAutoCompleteTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFilterComplete(final int count) {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}
		super.onFilterComplete(count);
	}

	@SuppressLint("MissingSuperCall")
    @Override
	protected void performFiltering(final CharSequence text, final int keyCode) {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}
		// Typing "a", "ab" and "abc" within 500 ms filters only "abc".
		filterHandler.removeMessages(100);
		filterHandler.sendMessageDelayed(filterHandler.obtainMessage(100, text), autoCompleteDelay);
	}

	public void setAutoCompleteDelay(final int autoCompleteDelay) {
		this.autoCompleteDelay = autoCompleteDelay;
	}

	public void setLoadingIndicator(final ProgressBar progressBar) {
		this.loadingIndicator = progressBar;
	}
}
