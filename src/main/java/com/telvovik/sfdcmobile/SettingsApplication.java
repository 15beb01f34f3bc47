/*
 * Wraps one SharedPreferences file, storing each setting under a fixed string key. Getters return
 * a default when the key is absent, and most setters open an editor, put one value and commit. The
 * transaction cache keeps a set of strings together with a pending counter, and a separate total
 * counts sent transactions. Login state comes only from the stored badge string, which reset()
 * removes while also zeroing the sync time. No value is cached in the object, so instances over
 * the same file see the same data.
 */
package com.telvovik.sfdcmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class SettingsApplication {
	
	public static final String PREFS_NAME = "timbraturePrefs";
	/**
	 * Opened in the constructor with mode 0, which is Context.MODE_PRIVATE. Every member reads or
	 * writes through it.
	 */
	SharedPreferences settings;
	
	/**
	 * The numbers match declaration order, because getBehavior uses the stored number as an index
	 * into values(): for example, 2 gives HIBRID. Reordering constants or changing a number breaks
	 * this mapping.
	 */
	public enum BehaviorType {
	    ONLINE (0), 
	    OFFLINE (1),
	    HIBRID (2);

	    private final int value;
	    BehaviorType(int value) {
	        this.value = value;
	    }
	    public int getValue() {
	        return value;
	    }
	};

	public SettingsApplication(Context context) {
		settings = context.getSharedPreferences(PREFS_NAME, 0);
	}

	public String getHost() {
		return settings.getString("host_name", "");
	}

	public void setHost(String hostName) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("host_name", hostName);
		editor.commit();
	}
	
	public String getClientName() {
		// Until a name is saved, the device model from Build.MODEL is returned.
		return settings.getString("client_name", Build.MODEL);
	}

	public void setClientName(String clientName) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("client_name", clientName);
		editor.commit();
	}
	
	public BehaviorType getBehavior() {
		// With nothing stored, the default value 2 gives HIBRID.
		return BehaviorType.values()[settings.getInt("behavior", BehaviorType.HIBRID.getValue())];
	}

	public void setBehavior(BehaviorType behavior) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("behavior", behavior.getValue());
		editor.commit();
	}
	
	public int getPort() {
		// 23 is returned when no port has been saved.
		return settings.getInt("port", 23);
	}

	public void setPort(int port) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("port", port);
		editor.commit();
	}
	
	public String getConfigFile() {
		return settings.getString("config_file", "");
	}

	public void setConfigFile(String configFile) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("config_file", configFile);
		editor.commit();
	}
	
	public String getTerminalID() {
		return settings.getString("terminalID", "@@");
	}

	public void setTerminalID(String terminalID) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("terminalID", terminalID);
		editor.commit();
	}

	public Set<String> getTransactionsFromCache() {
		// An absent key gives a new empty LinkedHashSet, so callers never get null here.
		return settings.getStringSet("transactions", new LinkedHashSet<String>() );
	}

	public void addTransactionToCache(String transaction) {
		SharedPreferences.Editor editor = settings.edit();

		// copy: the set returned by SharedPreferences must not be modified
		Set<String> transactions = new LinkedHashSet<String>(getTransactionsFromCache());
		transactions.add(transaction);

		editor.putStringSet("transactions", transactions );
		// The counter goes into the same editor as the set, so one commit stores both. It rises by
		// one on every call: adding "A" twice leaves one entry in the set and a counter of 2.
		editor.putInt("transitionsToSent", getTransactionsToSend() + 1);
		editor.commit();
	}

	public void removeTransactionFromCache(String transaction) {
		SharedPreferences.Editor editor = settings.edit();

		// copy: the set returned by SharedPreferences must not be modified
		Set<String> transactions = new LinkedHashSet<String>(getTransactionsFromCache());
		transactions.remove(transaction);

		editor.putStringSet("transactions", transactions );
		// The counter falls by one on every call, even when the string was not in the set.
		editor.putInt("transitionsToSent", getTransactionsToSend() - 1);
		editor.commit();
	}
	
	public int getTransactionsSent() {
		return settings.getInt("transitionsSent", 0);
	}
	
	public int getTransactionsToSend() {
		return settings.getInt("transitionsToSent", 0);
	}
	
	public void addTransactionsSent(int sent) {
		SharedPreferences.Editor editor = settings.edit();

		// The current total is read first, then increased by sent, so a negative argument lowers
		// it.
		editor.putInt("transitionsSent", getTransactionsSent() + sent);
		editor.commit();
	}
	
	public Date getSystemSync() {
		// A missing key gives time zero, which is also what reset() stores, so the two cases read
		// the same.
		return new Date(settings.getLong("systemSync", 0));
	}

	public void setSystemSync(Date date) {
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong("systemSync", date.getTime());
		editor.commit();
	}

	public void reset() {
		SharedPreferences.Editor editor = settings.edit();
		// The badge removal is committed first, and the sync time is then written in a second
		// commit.
		editor.remove("user_badge");
		editor.commit();
		setSystemSync(new Date(0));
	}
	
	public boolean needLogin() {
		// True both when the key is absent (after reset) and when it holds an empty string (after
		// clearLoginBadge).
		return settings.getString("user_badge","").isEmpty();
	}
	
	public void setLoginBadge(String badgeNumber) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user_badge", badgeNumber);
		editor.commit();
	}
	
	public String getLoginBadge() {
		return settings.getString("user_badge","");
	}
	
	public void clearLoginBadge() {		
		SharedPreferences.Editor editor = settings.edit();
		// An empty string is stored instead of removing the key, and needLogin treats both states
		// the same.
		editor.putString("user_badge", "");
		editor.commit();
	}
	


}
