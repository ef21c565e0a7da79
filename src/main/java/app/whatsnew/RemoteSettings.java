package app.whatsnew;

import alpha.thunderstorm.free.livewallpaper.R;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

/**
 * A "What's New" application settings object backed by
 * remote settings or, failing that, settings stored in the
 * APK resources, cached in a map.
 */
public class RemoteSettings extends Observable {

	/** The time the settings were last updated. */
	private long lastUpdateTime;
	/** The time to live of the settings in milliseconds */
	private static final long SETTINGS_TTL = 600000;
	/** The singleton instance. */
	private static volatile RemoteSettings instance = null;
	/** The singleton instance lock. */
	private static final Object instanceLock = new Object();
	/** Random source. */
	private static Random random = new Random();
	/** The settings cache. */
	private Map<String, String> settings = null;
	/** The cache lock. */
	private static final Object cacheLock = new Object();
	/** The context. */
	private Context context = null;

	/**
	* Constructs a new RemoteSettings object.
	* 
	* @param context The remote settings Android context.
	*/
    private RemoteSettings(Context context) {
    	// Zero makes the first staleness check succeed whenever device uptime already exceeds the
    	// ten-minute TTL.
    	lastUpdateTime = 0;
       	this.context = context;
       	settings = new HashMap<String, String>();
       	// Bundled settings load synchronously, so getSetting has values before any remote fetch
       	// finishes.
       	loadBundledSettings();
    }
    
    /**
     * Get the singleton reference to this object.
	 *
     * @param context The remote settings Android Context.
     */
	public static RemoteSettings getInstance(Context context) {
		return obtainInstance(context, false, null);
	}
	
	/**
     * Get the singleton reference to this object.
	 *
     * @param context The remote settings Android Context.
     * @param observer The object observing this RemoteSettings object.
     */
	public static RemoteSettings getInstanceObserving(Context context, Observer observer) {
		return obtainInstance(context, true, observer);
	}
      
    /**
    * Get a reference to a RemoteSettings singleton.
    * 
    * @param context 	    The Android context.
    * @param attachObserver If true, attach the observer to the singleton.
    * @param observer	    The observer to attach if indicated.
    */
    private static RemoteSettings obtainInstance(Context context, boolean attachObserver,
       Observer observer) {
    	// The second null check inside the lock stops two threads that both saw null from each
    	// building an instance.
    	if (instance == null) {
            synchronized (instanceLock) {
            	if (instance == null) {
            		instance = new RemoteSettings(context);
        		}
            }
        }
        // Observable.addObserver skips an observer that is already registered and throws
        // NullPointerException for null.
        if (attachObserver) {
        	// If it's not already there, add the observer.
        	instance.addObserver(observer);
        }
        // If the settings have expired, spawn a background task
        // to refresh. Do this now after adding the observer so
        // if there is an async change, the observer won't miss
        // the notification.
        if (instance.isCacheStale()) {
        	// Refresh the settings in the background.
        	instance.refreshAsync();
        } 
        return instance;
    }
    
    /**
     * Copy a range of a String array.
     * 
     * @param toCopy	The String array to copy.
     * @param first	    The first element of the range.
     * @param last 	    The end of the range (exclusive).
     */
    private static String[] copyRange(String[] toCopy, int first, int last) {
    	// last must not be less than first; for example, first 2 and last 5 copies three elements.
    	String[] copy = new String[last - first];
    	System.arraycopy(toCopy, first, copy, 0, last - first);
    	return copy;
    }

	/**
	 * Fetch and parse data from a URL which serves a raw
	 * settings file.
	 * 
	 * @param url	The url to fetch 
	 */
	private void fetchAndParseUrl(String url) throws IOException {
		boolean streamNotNull = false;
		InputStream stream = null;
		URL serverUrl = null;
		// If the URL already has a parameter...
		if (url.contains("?")) {
			// append to that parameter...
			url += "&";
		} else {
			// else add a new parameter.
			url += "?";
		}
		// A random parameter keeps HTTP caches from serving stale settings.
		url += "_sec=" + random.nextInt();
		serverUrl = new URL(url);
		URLConnection conn = serverUrl.openConnection();
		stream = conn.getInputStream();
		streamNotNull = (stream != null);
		if (streamNotNull) {
 			InputStreamReader streamReader = new InputStreamReader(stream);
 			
 			// Closing the reader closes the connection's stream too, also when reading fails.
 			try (BufferedReader reader = new BufferedReader(streamReader)) {
 			String line = null;
 			do {
 				line = reader.readLine();
 				if (line != null) {
 					// Only the first '=' splits key from value, so "a=b=c" stores "b=c" under "a".
 					// Trailing empty pieces are dropped, so "a=b=" stores "b", and "a=" or a line
 					// with no '=' is skipped.
 					String[] parts = line.split("=");
 					if (parts.length >= 2) {
 						String key = parts[0];
 						StringBuilder value = new StringBuilder();
 						value.append(parts[1]);
						if (parts.length > 2) {
							String[] rest = copyRange(parts, 2, parts.length);
							for (String s : rest) {
								value.append("=");
								value.append(s);
							}
						}
 						String settingStr = value.toString();
 						// Remote values overwrite bundled ones key by key. Keys absent remotely
 						// keep their bundled value.
 						synchronized (cacheLock) {
 							settings.put(key, settingStr);
 						}
 					}
 				}
 			} while (line != null);
 			}
 		}
 		
	}

	/**
	 * Check if the settings have expired.
	 * @return True if the settings have expired.
	 */

	private boolean isCacheStale() {
		// uptimeMillis stops during deep sleep, so the TTL counts only time the device was awake.
		return (SystemClock.uptimeMillis() - lastUpdateTime) > SETTINGS_TTL;
	}

	/**
	 * Load the bundled settings into the settings cache.
	 */
	private void loadBundledSettings() {
		InputStream stream = null;
		try {
			Resources res = context.getResources();
			stream = res.openRawResource(R.raw.whatsnew_settings);
			if (stream != null) {
		 		InputStreamReader streamReader = new InputStreamReader(stream);
 			
		 		BufferedReader reader = new BufferedReader(streamReader);
		 		String line = null;
		 		do {
		 			line = reader.readLine();
		 			if (line != null) {
		 				String[] parts = line.split("=");
		 				if (parts.length >= 2) {
		 					String key = parts[0];
			 				StringBuilder value = new StringBuilder();
	 						value.append(parts[1]);
							if (parts.length > 2) {
								String[] rest = copyRange(parts, 2, parts.length);
								for (String s : rest) {
									value.append("=");
									value.append(s);
								}
							}
			 				String settingStr = value.toString();
			 				synchronized (cacheLock) {
			 					settings.put(key, settingStr);
			 				}
		 				}
		 			}
		 		} while (line != null);
	 		}
		} catch (Exception e) {
			// Keep whatever settings were read before the error.
		} finally {
			// The stream is closed even when reading stopped on an exception, and keys read before
			// the error stay.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetch the latest remote settings, retrying once on failure.
	 * @throws IOException If the retry fails too.
	 */
	private void fetchRemoteSettings() throws IOException {
		try {
			// One failed attempt is retried once. An IOException from the retry propagates, but
			// keys parsed before it stay in the map.
			String url = context.getString(R.string.remote_whatsnew_settings_url1);
			fetchAndParseUrl(url);
		} catch (IOException ioe) {
			String url = context.getString(R.string.remote_whatsnew_settings_url1);
			fetchAndParseUrl(url);
		}
	}
	
	/**
	 * Refresh the settings on a background thread and notify the observers.
	 */
	private void refreshAsync() {
		// Stamping the time before the thread starts keeps later obtainInstance calls within the
		// TTL from starting a second refresh.
		lastUpdateTime = SystemClock.uptimeMillis();
		final RemoteSettings self = this;
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				// Observers are notified on this background thread, after either a remote fetch or
				// a bundled reload.
				try {
					// Update the remote settings.
					fetchRemoteSettings();
				} catch (Exception e) {
					// If the remote settings failed, 
					// re-init the bundled settings.
			        self.loadBundledSettings();
				}
				// notifyObservers does nothing unless setChanged was called first.
				self.setChanged();
				self.notifyObservers();
			}
		};
		Thread t = new Thread(refresh);
		t.start();
	}


	/**
	 * Get the latest What's New message.
	 * @return The highest minor number among the keys with the highest major number.
	 */
	public int getLatestVersion() {
		// Keys are copied under the lock so parsing doesn't hold it while the refresh thread
		// writes.
		ArrayList<String> keys = new ArrayList<String>();
		synchronized (cacheLock) {
			// Iterate over the key set and store copies in a list
			Set<String> keySet = settings.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				keys.add(iter.next());
			}
		}
		int latestVersion = 0;
		int latestMinor = 0;
		// Iterate over that list. Do not need to synchronize at this point.
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			int version;
			String versionPart = null;
			boolean versionParsed = false;
			try {
				// Keys look like "MAJOR.MINOR_rest", so "3.2_title" gives major 3 and minor 2. A
				// key without a parseable major counts as major 1, minor 0.
				versionPart = key.split("_")[0];
				version = Integer.valueOf(versionPart.split("\\.")[0]).intValue();
				versionParsed = true;
			} catch (ClassCastException cce) {
				version = 1;
			} catch (NumberFormatException nfe) {
				version = 1;
			} catch (NullPointerException npe) {
				version = 1;
			} catch (PatternSyntaxException pse) {
				version = 1;
			} catch (ArrayIndexOutOfBoundsException aio) {
				version = 1;
			}
			int minor = 0;
			// The minor number is only read when the major number was parsed.
			if (versionParsed) {
				try {
					minor = Integer.valueOf(versionPart.split("\\.")[1]).intValue();
				} catch (ClassCastException cce) {
				} catch (NumberFormatException nfe) {
				} catch (NullPointerException npe) {
				} catch (PatternSyntaxException pse) {
				} catch (ArrayIndexOutOfBoundsException aio) {					
				}
			}
			if (version > latestVersion) {
				latestVersion = version;
				// A higher major resets the minor, so keys "2.5_a" and "3.1_b" return 1. An empty
				// map returns 0.
				latestMinor = 0;
			}
			if (version == latestVersion) {
				if (minor > latestMinor) {
					latestMinor = minor;
				}
			}
		}
		return latestMinor;		
	}
	
    /**
     * The default is returned only when the key is absent; a stored empty string is returned as
     * is.
     */
    public String getSetting(String key, String defaultValue) {
    	String setting = defaultValue;
    	synchronized (cacheLock) {
    		if (settings.containsKey(key)) {
    			setting = settings.get(key);
    		}
    	}
    	return setting;
    }
    
}
