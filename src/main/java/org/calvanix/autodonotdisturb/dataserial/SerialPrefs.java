/*
 * Copies one SharedPreferences file to and from JSON. A bound instance reads every key into the
 * data map on toJson, and each value is wrapped in a WrappedObject that records its type. fromJson
 * rebuilds the map and binds the file named by prefKey, after which applyToPreferences replaces
 * that file's contents with the map. Binding must come before toJson or applyToPreferences, since
 * both use the preferences handle.
 */
package org.calvanix.autodonotdisturb.dataserial;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.calvanix.autodonotdisturb.util2.DataTables;

public class SerialPrefs
{
	@SerializedName("prefKey")
	private String prefKey = "";

	@SerializedName("data")
	private HashMap<String, WrappedObject> data = new HashMap<>();

	private transient SharedPreferences preferences;

	public SerialPrefs() {

	}

	public static SerialPrefs fromJson( String json, Context caller)
	{
		SerialPrefs prefs = DataTables.createGson().fromJson(json, SerialPrefs.class);
		// The file to write is taken from the JSON's own prefKey, so an imported entry targets
		// whichever file it names.
		prefs.preferences = caller.getSharedPreferences(prefs.getPrefKey(),Context.MODE_PRIVATE);
		return prefs;
	}

	private synchronized void readPreferences(SharedPreferences source)
	{
		// Cleared first so that keys removed from the file since an earlier read do not linger.
		data.clear();

		for (Map.Entry<String,?> entry : source.getAll().entrySet())
		{
			data.put(entry.getKey(), new WrappedObject(entry.getValue()));
		}
	}

	public String toJson()
	{
		readPreferences(preferences);
		return DataTables.createGson().toJson(this);
	}

	public String getPrefKey ()
	{
		return prefKey;
	}

	public SharedPreferences getPreferences ()
	{
		return preferences;
	}

	public synchronized void restoreFromJson( String json)
	{
		data.clear();

		// Only the data map is taken over; prefKey and the bound preferences stay as they were.
		SerialPrefs restoring = DataTables.createGson().fromJson(json, SerialPrefs.class);
		data.putAll(restoring.data);
	}

	public void bindPreferencesByName(String name, Context context)
	{
		bindPreferences(name, context.getSharedPreferences(name,Context.MODE_PRIVATE));
	}

	public void bindPreferences(String name, SharedPreferences sharedprefs)
	{
		this.preferences=sharedprefs;
		this.prefKey = name;
	}

	public synchronized void applyToPreferences()
	{
		//SYNC LOCK THE PREFERENCES SO WE DON'T READ/WRITE ON A DATA RACE

		SharedPreferences.Editor edit = this.preferences.edit();
		// The file is cleared in the same edit, so after apply it holds exactly the keys in data,
		// and any key missing from the map is removed.
		edit.clear();
		for (Map.Entry<String, WrappedObject> entry : data.entrySet())
		{
			String key = entry.getKey();
			// getValue can throw for a value that does not parse as its recorded type; the
			// exception leaves this method before apply, so nothing is written.
			Object value = entry.getValue().getValue();
			if (value==null)
			{
				edit.remove(key);
			} else if (value instanceof String)   {
				edit.putString(key,(String) value);
			} else if (value instanceof Boolean)  {
				edit.putBoolean(key,(Boolean) value);
			} else if (value instanceof Float)    {
				edit.putFloat(key,(Float) value);
			} else if (value instanceof Integer)  {
				edit.putInt(key,(Integer) value);
			} else if (value instanceof Long)     {
				edit.putLong(key,(Long) value);
			} else if (value instanceof Set)      {
				edit.putStringSet(key,(Set) value);
			} else { // Just a string for everything else :D
				edit.putString(key,""+value);
			}
		}

		// apply commits the editor asynchronously, so callers learn nothing about whether the
		// write succeeded.
		edit.apply();
	}


	public SerialPrefs(String name, Context context) {
		bindPreferencesByName(name, context);
	}

	public SerialPrefs(String name, SharedPreferences sharedprefs) {
		bindPreferences(name, sharedprefs);
	}

	public static class WrappedObject {
		public enum ExpectedType {
			@SerializedName("STRING") STRING,
			@SerializedName("BOOLEAN") BOOLEAN,
			@SerializedName("FLOAT") FLOAT,
			@SerializedName("INTEGER") INTEGER,
			@SerializedName("LONG") LONG,
			@SerializedName("SET") SET,
			@SerializedName("UNKNOWN") UNKNOWN,
			@SerializedName("NULL") NULL // Null placeholder object
		}
		@SerializedName("type")
		private ExpectedType type = ExpectedType.UNKNOWN;

		@SerializedName("object")
		private Object value;

		/**
		 * Get the stored object. Values of a numeric or boolean type are parsed as a check, which throws if they do not match.
		 * @return The stored object, or null.
		 */
		public Object getValue ()
		{
			// The parsed results are discarded and the checks matter only for the exception they
			// throw. For INTEGER, a stored "12" passes and the original "12" is returned, while
			// "abc" throws NumberFormatException. BOOLEAN never throws, because parseBoolean
			// accepts any text.
			switch (this.type)
			{
				case BOOLEAN:
					 boolean v = Boolean.parseBoolean("" + value);
					break;

				case FLOAT:
					 if (!(value instanceof Float)) {
						 float f = Float.parseFloat("" + value);
					 }
					 break;

				case STRING:
					String s = "" + value;
					break;

				case INTEGER:
					if (!(value instanceof Integer)) {
						int i = Integer.parseInt("" + value);
					}
					break;

				case LONG:
					if (!(value instanceof Long)) {
						long i = Long.parseLong("" + value);
					}
					break;

				case SET:
				case UNKNOWN:
				case NULL: // Returned as is
					break;

			}
			return value;
		}

		public void setValue (Object value)
		{
			this.value = value;

			if (value==null)
			{
				this.type = ExpectedType.NULL;
			}

			// The type is chosen by runtime class, in the same order that applyToPreferences
			// checks them.
			if (value instanceof String)        {
				this.type = ExpectedType.STRING;
			} else if (value instanceof Boolean)  {
				this.type = ExpectedType.BOOLEAN;
			} else if (value instanceof Float)    {
				this.type = ExpectedType.FLOAT;
			} else if (value instanceof Integer)  {
				this.type = ExpectedType.INTEGER;
			} else if (value instanceof Long)     {
				this.type = ExpectedType.LONG;
			} else if (value instanceof Set)      {
				this.type = ExpectedType.SET;
			} else { // Anything else is unknown
				this.type = ExpectedType.UNKNOWN;
			}
		}

		public WrappedObject (Object obj)
		{
			setValue(obj);
			// WE are a wrapper object of the json and the actual object
		}
	}
}
