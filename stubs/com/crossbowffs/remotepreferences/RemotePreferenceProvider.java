// A stand-in for RemotePreferences' RemotePreferenceProvider (com.crossbowffs.remotepreferences):
// serves the named SharedPreferences files through ContentProvider.call, and notifies every change
// to a key, by any writer, on content://AUTHORITY/FILE/KEY (on content://AUTHORITY/FILE when the
// file is cleared).
package com.crossbowffs.remotepreferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemotePreferenceProvider extends ContentProvider {
    static final String METHOD_GET = "get";
    static final String METHOD_GET_ALL = "getAll";
    static final String METHOD_EDIT = "edit";
    static final String EXTRA_KEY = "key";
    static final String EXTRA_CLEAR = "clear";
    static final String EXTRA_REMOVE = "remove";
    static final String EXTRA_PUT = "put";
    static final String EXTRA_RESULT = "result";

    private final String authority;
    private final Set<String> prefFileNames;
    // SharedPreferences holds its listeners weakly, so they are kept here.
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    public RemotePreferenceProvider(String authority, String[] prefFileNames) {
        this.authority = authority;
        this.prefFileNames = new HashSet<>(Arrays.asList(prefFileNames));
    }

    @Override
    public boolean onCreate() {
        for (String prefFileName : prefFileNames) {
            SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
                    getContext().getContentResolver().notifyChange(uriFor(authority, prefFileName, key), null);
            listeners.add(listener);
            getPreferences(prefFileName).registerOnSharedPreferenceChangeListener(listener);
        }
        return true;
    }

    static Uri uriFor(String authority, String prefFileName, String key) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority).appendPath(prefFileName);
        if (key != null) {
            builder.appendPath(key);
        }
        return builder.build();
    }

    private SharedPreferences getPreferences(String prefFileName) {
        if (!prefFileNames.contains(prefFileName)) {
            throw new IllegalArgumentException("Preferences file not served: " + prefFileName);
        }
        return getContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    /**
     * arg names the preferences file. get returns the value of extras' key, if set; getAll every
     * value; edit applies extras' clear flag, then its removals, then its puts, and returns whether
     * the commit succeeded.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SharedPreferences prefs = getPreferences(arg);
        Bundle result = new Bundle();
        switch (method) {
            case METHOD_GET: {
                String key = extras.getString(EXTRA_KEY);
                Map<String, ?> all = prefs.getAll();
                if (all.containsKey(key)) {
                    putValue(result, key, all.get(key));
                }
                return result;
            }
            case METHOD_GET_ALL:
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    putValue(result, entry.getKey(), entry.getValue());
                }
                return result;
            case METHOD_EDIT: {
                SharedPreferences.Editor editor = prefs.edit();
                if (extras.getBoolean(EXTRA_CLEAR)) {
                    editor.clear();
                }
                for (String key : extras.getStringArrayList(EXTRA_REMOVE)) {
                    editor.remove(key);
                }
                Bundle puts = extras.getBundle(EXTRA_PUT);
                for (String key : puts.keySet()) {
                    Object value = getValue(puts, key);
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else {
                        @SuppressWarnings("unchecked")
                        Set<String> set = (Set<String>) value;
                        editor.putStringSet(key, set);
                    }
                }
                result.putBoolean(EXTRA_RESULT, editor.commit());
                return result;
            }
            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    /**
     * Puts one preference value into a Bundle; a string set travels as a string list.
     */
    @SuppressWarnings("unchecked")
    static void putValue(Bundle bundle, String key, Object value) {
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            bundle.putStringArrayList(key, new ArrayList<>((Set<String>) value));
        } else {
            throw new IllegalArgumentException("Unsupported preference value for " + key + ": " + value);
        }
    }

    /**
     * Reads back a value written by putValue, or null when the key is absent.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    static Object getValue(Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (value instanceof ArrayList) {
            return new HashSet<>((ArrayList<String>) value);
        }
        return value;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Use call()");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Use call()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Use call()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Use call()");
    }
}
