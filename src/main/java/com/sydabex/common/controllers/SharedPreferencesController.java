/*
 * Stores and reads an Android app's user settings in one private preferences file through a single
 * shared controller. Settings include conference credentials, server addresses, dialing country
 * codes, media-on-entry flags, a consent flag and a list of past logins. Each accessor resolves
 * the preferences through a lazily cached handle, then reads a key with a fixed default or writes
 * it with a synchronous commit. Most accessors catch any exception, log it and fall back to the
 * default, so callers see a default value rather than an error.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instances come only from getInstance, because the constructor is implicitly private through the
 * holder class. The preferences handle is created on first use, not at construction.
 */
public class SharedPreferencesController {
    private static final String TAG = SharedPreferencesController.class.getSimpleName();

    /**
     * Filled by the first getSharedPreferences call and reused afterwards, so the context passed
     * to later calls is never consulted.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Every key below lives in this one file. clearSharedPreference wipes all of them at once.
     */
    public static final String SHARED_PREFERENCES = "AKD_SP";

    public static final String SHARED_PREFERENCES_GDPR_AGREEMENT = "AKD_GDPR_AGREEMENT";
    public static final String SHARED_PREFERENCES_CALL_ATTENDEE_COUNTRY_CODE = "AKD_SP_ATTENDEE_CC";
    public static final String SHARED_PREFERENCES_CONFERENCE = "AKD_SP_CONF";
    public static final String SHARED_PREFERENCES_DIALING_COUNTRY_CODE = "AKD_SP_DIALCC";
    public static final String SHARED_PREFERENCES_DONT_SHOW_ROTATE_HELPER_MESSAGE = "AKD_SP_DONT_SHOW_ROTATE_HELPER_MESSAGE";
    public static final String SHARED_PREFERENCES_GET_CALLED_COUNTRY_CODE = "AKD_SP_CALLME_CC";
    public static final String SHARED_PREFERENCES_GET_CALLED_NUMBER = "AKD_SP_CALLME_NUMBER";
    public static final String SHARED_PREFERENCES_GET_CALLED_PHONE_EXT = "AKD_SP_CALLME_PHONE_EXT";
	public static final String SHARED_PREFERENCES_LOGIN_LIST = "AKD_SP_LOGIN_LIST";
    public static final String SHARED_PREFERENCES_MUTE_ON_ENTRY = "AKD_MUTEONENTRY";
    public static final String SHARED_PREFERENCES_NAME = "AKD_SP_NAME";
	public static final String SHARED_PREFERENCES_PARTPIN = "AKD_SP_PARTPIN";
	public static final String SHARED_PREFERENCES_PIN = "AKD_SP_PIN";
    public static final String SHARED_PREFERENCES_REMEMBER_ME = "AKD_SP_REMEMBERME";
	public static final String SHARED_PREFERENCES_REMOTE_LOGGING_ENABLED="AKD_REMOTE_LOGGING";
    public static final String SHARED_PREFERENCES_SHOW_VIDEO_STATS = "AKD_SHOWVIDEOSTATS";
    public static final String SHARED_PREFERENCES_URL_MWPSERVER = "AKD_SP_MWPURL";
    public static final String SHARED_PREFERENCES_URL_SERVER = "AKD_SP_URL";
	public static final String SHARED_PREFERENCES_URL_SERVER_REDIRECTED = "AKD_SP_URL_REDIRECTED";
    public static final String SHARED_PREFERENCES_URL_STUNSERVER = "AKD_STUNSERVER";
    public static final String SHARED_PREFERENCES_VIDEO_ON_ENTRY = "AKD_VIDEOONENTRY";
    
	/**
	 * Holder idiom: the JVM initializes INSTANCE only when getInstance first touches LazyHolder,
	 * and class initialization runs once, so one controller exists per class loader.
	 */
	private static class LazyHolder { 
		static final SharedPreferencesController INSTANCE = new SharedPreferencesController(); 
	}

	public static SharedPreferencesController getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * If the first caller passes a null context, this throws. Methods with a try block then return
	 * their default, while the methods without one propagate the exception.
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	/**
	 * If the key was stored with a non-String type, getString throws ClassCastException. The catch
	 * turns that into the empty default, as in the other getters.
	 */
	public String getConfRef(Context context) {
		try {
			return getSharedPreferences(context).getString(SHARED_PREFERENCES_CONFERENCE, "");
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return "";
		}
	}

	public String getModPin(Context context) {
		try {
			return getSharedPreferences(context).getString(SHARED_PREFERENCES_PIN, "");
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return "";
		}
	}

	public String getName(Context context) {
		try {
			return getSharedPreferences(context).getString(SHARED_PREFERENCES_NAME, "");
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return "";
		}
	}

	public boolean getSaveSettings(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_REMEMBER_ME, false);
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return false;
		}
	}

	/**
	 * When the key is absent, the literal default host is returned, and the catch returns the same
	 * literal so both failure paths agree.
	 */
	public String getServerUrl(Context context) {
		try {
			return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_SERVER, "dial-in.example");
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return "dial-in.example";
		}
	}

	/**
	 * The write is skipped when the value already matches, including when the key is absent and
	 * url equals the default, so reads give the same result either way. A null url never equals a
	 * String and is always written. Putting null removes the key, so the next read yields the
	 * default.
	 */
	public void setServerUrl(Context context, String url) {
		try {
			if (!(getServerUrl(context).equals(url))) {
				// commit writes synchronously and returns a success flag, which is ignored here
				// and in every other setter.
				getSharedPreferences(context).edit().putString(SHARED_PREFERENCES_URL_SERVER, url).commit();
			}
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}

	public String getMWPServerUrl(Context context) {
		try {
			return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_MWPSERVER, "management.example");
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return "management.example";
		}
	}

	public void setMWPServerUrl(Context context, String url) {
		try {
			getSharedPreferences(context).edit().putString(SHARED_PREFERENCES_URL_MWPSERVER, url).commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}
	
	public String getStunServerUrl(Context context) {
		try {
			return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_STUNSERVER, "stun.l.google.com:19302");
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return "stun.l.google.com:19302";
		}
	}

	public void setStunServerUrl(Context context, String url) {
		try {
			getSharedPreferences(context).edit().putString(SHARED_PREFERENCES_URL_STUNSERVER, url).commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}
	
	/**
	 * Unlike the server URL, writes to this and the other flag setters are unconditional. Calling
	 * with the current value still performs a disk commit.
	 */
	public boolean getShowVideoStatsChecked(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_SHOW_VIDEO_STATS, false);
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return false;
		}
	}
	
	public void setShowVideoStatsChecked(Context context, boolean show) {
		try {
			getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_SHOW_VIDEO_STATS, show).commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}

    public String getDialingCountryCode(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_DIALING_COUNTRY_CODE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    public void setDialingCountryCode(Context context, String countryCode) {
        try {
            getSharedPreferences(context).edit().putString(SHARED_PREFERENCES_DIALING_COUNTRY_CODE, countryCode).commit();
        } catch (Exception e) {
			Log.e(TAG, "" + e);
        }
    }

    public String getCallAttendeeCountryCode(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_CALL_ATTENDEE_COUNTRY_CODE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    public void setCallAttendeeCountryCode(Context context, String countryCode) {
        try {
            getSharedPreferences(context).edit().putString(SHARED_PREFERENCES_CALL_ATTENDEE_COUNTRY_CODE, countryCode).commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public String getCalledCountryCode(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_GET_CALLED_COUNTRY_CODE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    public String getCalledNumber(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_GET_CALLED_NUMBER, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    public String getCalledPhoneExtension(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_GET_CALLED_PHONE_EXT, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    /**
     * All three keys go through one editor and one commit, so readers never see a mix of old and
     * new parts of the number.
     */
    public void setCalledNumber(Context context, String countryCode, String number, String phoneExtension) {
        try {
            getSharedPreferences(context).edit()
                    .putString(SHARED_PREFERENCES_GET_CALLED_COUNTRY_CODE, countryCode)
                    .putString(SHARED_PREFERENCES_GET_CALLED_NUMBER, number)
                    .putString(SHARED_PREFERENCES_GET_CALLED_PHONE_EXT, phoneExtension)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public boolean getDontShowRotateHelperMessage(Context context) {
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_DONT_SHOW_ROTATE_HELPER_MESSAGE, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }

	/**
	 * Not wrapped in try, so a type mismatch or null context reaches the caller. The list is a
	 * fresh copy built from a set: entries are unique, their order is unspecified, and modifying
	 * the list does not touch storage.
	 */
	public List<String> getLoginList(Context context) {
		return  new ArrayList<>(getSharedPreferences(context).getStringSet(SHARED_PREFERENCES_LOGIN_LIST, new HashSet<String>()));
	}

    public void setDontShowRotateHelperMessage(Context context, boolean dontShow) {
        try {
            getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_DONT_SHOW_ROTATE_HELPER_MESSAGE, dontShow).commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

	/**
	 * The login list removal commits on its own before the full clear. If it throws, the shared
	 * try skips the clear entirely.
	 */
	public void clearSharedPreference(Context context) {
		try {
			clearLoginList(context);
			getSharedPreferences(context).edit().clear().commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}
	
	/**
	 * Only the name changes, so the remember-me flag and the other credentials keep their stored
	 * values.
	 */
	public void updateName(Context context, String name) {
		try {
			getSharedPreferences(context).edit()
				.putString(SHARED_PREFERENCES_NAME, name)
				.commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}

	/**
	 * With remember false, nothing passed in is stored. Any previously saved credentials are
	 * blanked instead, so opting out also forgets earlier data.
	 */
	public void updateCredentials(Context context, String conference, String moderatorPin, String participantPin, String name, boolean remember) {
		try {
			if (remember) {
				getSharedPreferences(context).edit()
					.putString(SHARED_PREFERENCES_CONFERENCE, conference)
					.putString(SHARED_PREFERENCES_PIN, moderatorPin)
					.putString(SHARED_PREFERENCES_PARTPIN, participantPin)
					.putString(SHARED_PREFERENCES_NAME, name)
                    .putBoolean(SHARED_PREFERENCES_REMEMBER_ME, remember)
                    .commit();
			} else {
				clearCredentials(context);
			}
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}
	
	/**
	 * Keys are overwritten with empty strings and false rather than removed. The getters already
	 * default to those values, so reads look the same either way. Callers are responsible for
	 * catching exceptions, since this has no try.
	 */
	private void clearCredentials(Context context) {
		getSharedPreferences(context).edit()
			.putString(SHARED_PREFERENCES_CONFERENCE, "")
			.putString(SHARED_PREFERENCES_PIN, "")
			.putString(SHARED_PREFERENCES_PARTPIN, "")
			.putString(SHARED_PREFERENCES_NAME, "")
            .putBoolean(SHARED_PREFERENCES_REMEMBER_ME, false)
            .commit();
	}
	
	public boolean getMuteOnEntry(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_MUTE_ON_ENTRY, false);
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return false;
		}
	}
	
	public void setMuteOnEntry(Context context, boolean mute) {
		try {
			getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_MUTE_ON_ENTRY, mute).commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}
		
	public boolean getVideoOnEntry(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_VIDEO_ON_ENTRY, false);
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return false;
		}
	}
	
	public void setVideoOnEntry(Context context, boolean video) {
		try {
			getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_VIDEO_ON_ENTRY, video).commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}

	public boolean getGDPRAgreement(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_GDPR_AGREEMENT, false);
		} catch (Exception e) {
			Log.e(TAG,""+e);
			return false;
		}
	}

	public void setGDPRAgreement(Context context, boolean gdpr) {
		try {
			getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_GDPR_AGREEMENT, gdpr).commit();
		} catch (Exception e) {
			Log.e(TAG,""+e);
		}
	}

	/**
	 * Removing the keys, rather than writing false, makes getMuteOnEntry and getVideoOnEntry fall
	 * back to their false defaults.
	 */
	public void clearAudioSettings(Context context){
		getSharedPreferences(context).edit()
				.remove(SHARED_PREFERENCES_VIDEO_ON_ENTRY)
				.remove(SHARED_PREFERENCES_MUTE_ON_ENTRY)
				.commit();
	}

	public void clearLoginList(Context context){
		getSharedPreferences(context).edit().remove(SHARED_PREFERENCES_LOGIN_LIST).commit();
	}

	/**
	 * Not guarded by try: a null context on first use or a non-String value for the key throws to
	 * the caller.
	 */
	public String getServerRedirectedUrl(Context context) {
		return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_SERVER_REDIRECTED, "");
	}

	public void clearServerRedirectedUrl(Context context){
		getSharedPreferences(context).edit().remove(SHARED_PREFERENCES_URL_SERVER_REDIRECTED).commit();
	}

	/**
	 * Stub; does nothing.
	 */
	public void setServerRedirectedUrl(Context context, String addURL){
	}

	/**
	 * No try block. A null login is added to the set as-is, and adding a login already present
	 * leaves the set unchanged, but the set is still committed.
	 */
	public void addLoginToList(Context context, String login) {
		// Copy the stored set; the instance returned by getStringSet must not be modified
		Set<String> strings = new HashSet<>(getSharedPreferences(context).getStringSet(SHARED_PREFERENCES_LOGIN_LIST, new HashSet<String>()));
		strings.add(login);
		// A new set instance is written each time, so the stored set is replaced rather than
		// mutated in place.
		getSharedPreferences(context).edit().putStringSet(SHARED_PREFERENCES_LOGIN_LIST, strings).commit();
	}


}
