package org.calvanix.autodonotdisturb.dataserial;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;

/**
 * Contains the names of the preference files.
 * Used to check if an exported config is applicable.
 */
public class PrefNameRegistry
{
	/**
	 * Gets a list of pref names that may be exported and imported.
	 * @param context Any context
	 * @return The applicable pref names
	 */
	public static List<String> getPrefNames( Context context)
	{
		// getAllPrefNames builds a new list on each call, so these removals do not affect other
		// callers. The q5 file is never exported or imported.
		List<String> strings = getAllPrefNames(context);
		strings.remove(context.getString(R.string.w5));
		strings.remove(context.getString(R.string.q5));
		return strings;
	}


	public static List<String> getAllPrefNames(Context context)
	{
		List<String> strings = new ArrayList<>();
		// This order sets the order in which captureSettings exports the files.
		int[] ids = new int[]{
			R.string.q5,
			R.string.o5,
			R.string.p5,
			R.string.r5,
			R.string.s5,
			R.string.t5,
			R.string.u5,
			R.string.v5,
			R.string.x5
		};
		for (int id : ids)
		{
			strings.add(context.getString(id));
		}
		return strings;
	}
}
