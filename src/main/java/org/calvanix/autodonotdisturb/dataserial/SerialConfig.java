/*
 * Packs several preference files into one Base64 string and unpacks it again. captureSettings
 * stores one SerialPrefs JSON string per name from PrefNameRegistry.getPrefNames, and toBase64 and
 * writeTo encode the whole object as JSON and then Base64. fromBase64 or fromFile rebuild an
 * instance, and applyAll then writes the allowed entries back.
 */
package org.calvanix.autodonotdisturb.dataserial;

import android.content.Context;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.util2.DataTables;

public class SerialConfig
{
	@SerializedName("prefs")
	private ArrayList<String> prefs = new ArrayList<>();

	/**
	 * Reverses toBase64: the text is Base64-decoded, the bytes are read as UTF-8, and Gson
	 * rebuilds the prefs list.
	 */
	public static SerialConfig fromBase64 (String base64) throws UnsupportedEncodingException
	{
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		String json = new String(data, "UTF-8");
		return DataTables.createGson().fromJson(json, SerialConfig.class);
	}

	public static SerialConfig fromFile (FileDescriptor file) throws Exception
	{
		StringBuilder data = new StringBuilder();
		String line;
		// Lines are appended without separators, so the line breaks that Base64.DEFAULT adds when
		// encoding are dropped before decoding.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		while ((line = reader.readLine()) != null)
		{
			data.append(line);
		}
		reader.close();
		return fromBase64(data.toString());
	}

	/*
		We load them by pref name in the class so that we can check if they are registered first.
	 */
	public synchronized void applyAll(Context caller)
	{
		List<String> prefNames = PrefNameRegistry.getPrefNames(caller);
		for (String jsonSettings : prefs)
		{
			// Each entry is tried on its own, so a malformed one is printed and the rest are still
			// applied.
			try
			{
				SerialPrefs loaded = SerialPrefs.fromJson(jsonSettings, caller);
				String key = loaded.getPrefKey();
				// An entry naming a file outside getPrefNames is parsed but skipped.
				if (prefNames.contains(key))
				{
					loaded.applyToPreferences();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public String toBase64 () throws UnsupportedEncodingException
	{
		String json = DataTables.createGson().toJson(this);
		byte[] data = json.getBytes("UTF-8");
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public void writeTo (OutputStream output, Context context) throws IOException
	{
		OutputStreamWriter writer = new OutputStreamWriter(output);
		writer.write(this.toBase64());
		writer.close();
	}

	/**
	 * Capture the current settings of every applicable preference file.
	 * @param caller Any context
	 */
	public synchronized void captureSettings(Context caller)
	{
		// Cleared first so that a repeated capture replaces the list rather than appending to it.
		prefs.clear();
		List<String> prefNames = PrefNameRegistry.getPrefNames(caller);
		for (String name : prefNames)
		{
			SerialPrefs filePrefs = new SerialPrefs(name, caller);
			prefs.add(filePrefs.toJson());
		}
	}
}
