/*
 * Keeps two capped, persisted lists of timestamped messages: a short log of profile actions and a
 * longer detailed log that also receives every short-log entry. Each append also goes to logcat,
 * trims the oldest entries and saves. One lazily created instance is loaded synchronously on first
 * access. The text is read back newest-first for display, or oldest-first under a configuration
 * header when exported to a stream.
 */
package org.calvanix.autodonotdisturb.logging;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;
import org.calvanix.autodonotdisturb.util2.Preferences;

public class RollingLog extends PersistentSettings {

	private static RollingLog instance;
	private static final Object lock = new Object();

	/**
	 * The short log keeps the newest 100 entries and the detailed log the newest 250; because
	 * normal entries go to both, the detailed log holds them too.
	 */
	final int maxLogEntries = 100;
	final int maxDebugEntries = 250;

	@Persisted(key = "DNDRollingLog.log")
	@SerializedName("log")
	private List<String> log = new ArrayList<>();
	@Persisted(key = "DNDRollingLog.debugLog")
	@SerializedName("debugLog")
	private List<String> debugLog = new ArrayList<>();

	/**
	 * Fast path without locking; the first call falls through to loadInstance, which creates and
	 * loads the instance under the lock.
	 */
	public static RollingLog getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		return loadInstance(context);
	}

	public static RollingLog loadInstance(Context context) {
		if (instance != null) {
			if(!instance.isLoaded()) instance.load();
			return instance;
		}
		// Double-checked creation: the second null check under the lock stops two threads that
		// both saw null from each building and loading a separate instance.
		synchronized (lock) {
			if (instance == null) {
				instance = new RollingLog(context);
				instance.load();
			}
		}
		return instance;
	}

	private RollingLog(Context context) {
		super(context);
	}

	@Override
	public String getPreferencesName(Context context) {
		return context.getString(R.string.w5);
	}

	@Override
	public void onLoaded() {

	}

	/**
	 * Removes from the front, so adding a 101st short entry drops the oldest one; it saves even
	 * when nothing was removed, so every append is persisted.
	 */
	private void trimLogs() {
		while(log.size() > maxLogEntries)
			log.remove(0);
		while (debugLog.size() > maxDebugEntries)
			debugLog.remove(0);
		save();
	}

	/**
	 * Returns copies, so callers cannot change the stored lists through the result.
	 */
	public List<String> getDebugLog(){
		return new ArrayList<>(debugLog);
	}

	public List<String> getLog(){
		return new ArrayList<>(log);
	}

	public String getLogText(boolean debug){
		List<String> data = debug? getDebugLog() : getLog();
		StringBuilder text = new StringBuilder("Log of last ");
		text.append(data.size());
		text.append(" profile actions made by the app, to refresh the log re-open this page:\n");
		// Walks backwards so the newest entry prints first, under a header giving the entry count.
		for(int i = (data.size()-1); i >= 0; i--){
			text.append(data.get(i));
			text.append("\n");
		}
		return text.toString();
	}

	public void logMessage(String message, boolean debug){

		// Each entry is the local time as year/month/day hours:minutes:seconds, then " > ", then
		// the message.
		String timeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date());

		if(debug){
			addDebugEntry(timeString + " > " + message);
		}else{
			addLogEntry(timeString + " > " + message);
		}
	}

	public void addDebugEntry(String entry){
		debugLog.add(entry);
		Log.d("AutoDoNotDisturb", entry);
		trimLogs();
	}

	public void addLogEntry(String entry){
		log.add(entry);
		// Normal entries are also written to the detailed log, so there they appear in order
		// alongside the debug messages.
		debugLog.add(entry);
		Log.d("AutoDoNotDisturb", entry);
		trimLogs();
	}

    public void writeLogTo(OutputStream out, Context context) throws IOException {
		OutputStreamWriter streamWriter = new OutputStreamWriter(out);
		// Closing the PrintWriter at the end of the try block flushes and closes the writer chain,
		// and with it the caller's stream.
		try(final PrintWriter writer = new PrintWriter(streamWriter);){

			String timeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date());
			writer.println("Auto Do Not Disturb application log as of " + timeString);
			writer.println("------------------------------------------------------------");
			writer.println("");
			writer.println("Configuration Overview:");
			// The stored intervals are milliseconds converted for display; TimeUnit.convert
			// truncates, so 90000 ms shows as 1 min.
			writer.println("Profile check interval: " + TimeUnit.MINUTES.convert(Preferences.getBackgroundTaskInterval(context), TimeUnit.MILLISECONDS) + " mins");
			writer.println("Stored location expiry: " + TimeUnit.SECONDS.convert(Preferences.getBackgroundLocationExpiry(context), TimeUnit.MILLISECONDS) + " seconds");
			writer.println("Location check interval: " + TimeUnit.SECONDS.convert(Preferences.getLocationTaskInterval(context), TimeUnit.MILLISECONDS) + " seconds");
			writer.println("------------------------------------------------------------");
			writer.println("");
			// The export prints oldest first, the reverse of getLogText.
			List<String> log = getLog();
			writer.println("Non-detailed log output (Last " + log.size() + " actions):");
			for(String line : log){
				writer.println(line);
			}
			writer.println("------------------------------------------------------------");
			writer.println("");
			log = getDebugLog();
			writer.println("Detailed log output (Last " + log.size() + " actions):");
			for(String line : log){
				writer.println(line);
			}
			writer.println("------------------------------------------------------------");
			writer.println("");
			writer.println("End of log");

		}
	}
}
