/*
 * Decides whether to ask the user to rate the app and shows that dialog at most once. It persists
 * whether the prompt was shown and the time of the first load that found no stored install time.
 * maybeShowRating shows the dialog only if it was never shown and at least an hour has passed
 * since that time. getInstance loads the single instance in the background, while loadInstance
 * loads it on the calling thread; both share one lock.
 */
package org.calvanix.autodonotdisturb.rating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;

public class RatePromptManager extends PersistentSettings {

	private static RatePromptManager instance;
	private static final Object lock = new Object();

	@SerializedName("promptedToRateStatus")
	@Persisted(key = "DNDRatingManager.promptedToRateStatus")
	private boolean promptedToRate = false;
	@SerializedName("firstInstallTime")
	@Persisted(key = "DNDRatingManager.firstInstallTime")
	private long firstInstallTime = -1;

	@Override
	public String getPreferencesName(Context context) {
		return context.getString(R.string.v5);
	}

    @Override
    public void onLoaded() {
        // -1 means no time was recorded yet: the first load stamps the current time and saves it,
        // so the one-hour wait counts from that first load.
        if(firstInstallTime == -1) {
            firstInstallTime = System.currentTimeMillis();
            save();
        }
    }

    /**
     * Returns at once and loads on a background thread, so fields read right after the first call
     * may still hold their defaults (promptedToRate false, firstInstallTime -1) until loading
     * finishes.
     */
    public static RatePromptManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		synchronized (lock) {
			if (instance == null) {
				instance = new RatePromptManager(context);
				// Use async task to load
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							instance.load();
						} catch (Exception e) {
							Log.e("AutoDoNotDisturb", "Error occured loading!", e);
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		}
		return instance;
	}
	/**
	 * Blocking variant: loads on the calling thread, and also loads an existing instance that
	 * reports it is not loaded yet.
	 */
	public static RatePromptManager loadInstance(Context context) {
		if (instance != null) {
			if(!instance.isLoaded()) instance.load();
			return instance;
		}
		synchronized (lock) {
			if (instance == null) {
				instance = new RatePromptManager(context);
				instance.load();
			}
		}
		return instance;
	}

	public RatePromptManager(Context context) {
		super(context);
	}

	public boolean isPromptedToRate() {
		return promptedToRate;
	}

	public void showRatingDialog(final Activity activity, final Context context){
		// The prompt is marked and saved before the dialog appears, so it counts as shown
		// whichever button is pressed, or if the dialog is dismissed.
		promptedToRate = true;
		save();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(context.getString(R.string.f3));
		builder.setIcon(R.drawable.cap_a1);
		builder.setMessage(R.string.d3);
		builder.setPositiveButton(R.string.g3, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// Opens the store page only when some activity can handle the market: link;
				// otherwise the tap does nothing.
				if(activity.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0)
					activity.startActivity(goToMarket);
			}
		});
		builder.setNegativeButton(R.string.e3, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	public boolean maybeShowRating(Activity activity, Context context){
		if(promptedToRate) return false;
		// 1000*60*60 = 3,600,000 ms, one hour; a first-install time 30 minutes ago gives
		// 1,800,000, which is less, so no prompt yet.
		if((System.currentTimeMillis() - firstInstallTime) < (1000*60*60)) return false;
		showRatingDialog(activity, context);
		return true;
	}
}
