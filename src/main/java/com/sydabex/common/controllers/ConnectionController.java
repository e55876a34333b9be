/*
 * Logs a user into a conference server over HTTP in two steps and reports the result to the
 * running service. loginAttempt stores the login details in the shared settings and sends a GET to
 * the join page. Its callback keeps the session cookie and posts a JSON login body. The POST
 * callback keeps a second cookie and passes the response text to parseLoginResult, which posts a
 * permissions event, retries loginAttempt against a redirect host, reports a wait for the
 * moderator, or reports an error. One lazily created instance shares a single OkHttpClient with a
 * persistent cookie jar, and disconnect and cancel requests go to the service as event-bus
 * messages.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.LoginResponse;
import com.sydabex.common.models.Settings;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceCallback;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;


public class ConnectionController {
	private static final String TAG = ConnectionController.class.getSimpleName();

	public Settings settings = new Settings();
	public int myAckNumber = 0;

    /**
     * The holder class is initialised on the first getInstance call, so the instance is built
     * lazily, and JVM class initialisation builds it only once, even across threads.
     */
    private static class LazyHolder {
        static final ConnectionController INSTANCE = new ConnectionController();
    }

	public static ConnectionController getInstance() {
        return LazyHolder.INSTANCE;
	}

	private Timer mWaitForModeratorTimer = null;
	/**
	 * Set only when loginAttempt gets a non-empty server. It is sent as "url" in the success
	 * bundle, so a login with an empty server reuses the value from an earlier attempt, or null.
	 */
	private String mRedirectedServerAddress;
	private MainService mMainService;
	/**
	 * The lock object for cancelLoginInProgress. It is a string literal, so the JVM interns it and
	 * any code that locks on the same literal shares this monitor.
	 */
	private final String mConnectionStateToken = "mConnectionStateToken";
	/**
	 * Read under the lock in cancelLoginInProgress; while it is false, a cancel marks the login as
	 * cancelled.
	 */
	private boolean mLoginSucceeded = false;
	private boolean mCancelledLogin = false;
	private boolean mConnectAttemptWhileDisconnectionNotEnded = false;
	private boolean mShutdownCalled = false;
	private boolean mDisconnectingInProgress = false;
	private boolean mIsConnected;
	private boolean mKicked = false;

	/**
	 * The two cookie fields hold only the name=value part of their Set-Cookie header; the
	 * attributes after the first ';' are dropped.
	 */
	private String mSessionIdCookie;
	private String mArkaConfCookie;
	private String mAppVersion;
	private boolean mConnectSaveSettings;
	private boolean mConnectModerator;
	private String mConnectPinCode;
	private String mConnectUserName;
	private String mConnectWebLogin;
	private String mConnectOTMCode;

	private ClearableCookieJar mCookieJar;
	private OkHttpClient mHttpClient;

	public void loginAttempt(String server, String name, String webLogin, String pinCode, boolean moderator,
							 String OTMCode, boolean clickedOnLink, boolean saveSettings, boolean startFromScratch) {
		Log.v(TAG, "XXX loginAttempt on " + server);
		mMainService = MainServiceController.getInstance().getServiceInstance();

		// A fresh start clears the cookies held by CommonUrlRequests and builds a new client and
		// cookie jar. Redirect retries pass false, so they keep the existing client.
		if(startFromScratch) {
			if(CommonUrlRequests.getInstance() != null) {
				CommonUrlRequests.getInstance().clearCookies();
			}
			mHttpClient = getHttpClient(true);
		}

		SettingsController.getInstance().settings.saveSettings = saveSettings;
		String url = SharedPreferencesController.getInstance().getServerUrl(mMainService);
		// An empty server means the stored server URL is used. A non-empty one, such as a redirect
		// host, overrides it for this request and is remembered for the success bundle.
		if (TextUtils.isEmpty(server)) {
			SettingsController.getInstance().settings.urlServer = url;
		} else {
			mRedirectedServerAddress = server;
			SettingsController.getInstance().settings.urlServer = server;
			url = server;
		}
		SettingsController.getInstance().settings.userName = name;
		SettingsController.getInstance().settings.confRef = webLogin;
		SettingsController.getInstance().settings.modPIN = pinCode;
		SettingsController.getInstance().settings.loginFromLink = clickedOnLink;
		SettingsController.getInstance().settings.mwpServer = SharedPreferencesController.getInstance().getMWPServerUrl(mMainService);


        // The version name is sent in the GET query and in the POST query.
        mAppVersion = getPackageInfo(MainServiceController.getInstance().getServiceInstance()).versionName;
        // "ANDT" on tablets and "ANDS" otherwise. It serves as the query key and as clientType in
        // the POST body.
        String platform = "AND" + (MainService.isTablet?"T":"S");

        String requestUrl = String.format("https://%1$s/anw_join.aspx", url);
        requestUrl += "?" + platform + "=" + mAppVersion + "&Reset=1";

        Request request = new Request.Builder()
                .url(requestUrl)
                .build();

        Log.d(TAG, "XXX GET request on " + requestUrl);

        // The callback receives the bare server host, not the full request URL
        mHttpClient.newCall(request).enqueue(
                new InitialLoginGetRequestCallback(mMainService, url, webLogin, pinCode, moderator, platform, name, startFromScratch, saveSettings));
	}

	/**
	 * The first step's callback. It carries the login parameters so the POST can be built once the
	 * session cookie has arrived.
	 */
	private class InitialLoginGetRequestCallback implements Callback {
        private Context mContext;
		private String mUrl;
        private String mLoginAttempt;
        private String mPasswordAttempt;
        private String mClientType;
        private boolean mStartFromScratch;
        private boolean mModerator;
        private boolean mSaveSettings;
        private String mName;
		InitialLoginGetRequestCallback(Context context, String url, String loginAttempt, String passwordAttempt,
									   boolean moderator, String clientType, String name, boolean startFromScratch,
									   boolean saveSettings) {
			mContext = context;
			mUrl = url;
			mLoginAttempt = loginAttempt;
			mPasswordAttempt = passwordAttempt;
			mClientType = clientType;
			mStartFromScratch = startFromScratch;
			mModerator = moderator;
			mSaveSettings = saveSettings;
			mName = name;
		}

		/**
		 * Logged and reported to listeners as a login failure, unless the login was cancelled.
		 */
		@Override
		public void onFailure(@NonNull Call call, @NonNull IOException e) {
			e.printStackTrace();
			// A cancelled login fails too, but the user asked for it.
			if (!call.isCanceled()) {
				raiseLoginFailed(e.toString());
			}
		}

		@Override
		public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
			// The body is not read; headers stay available after closing.
			response.close();
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected code " + response);
			}

			String locale = Locale.getDefault().getLanguage();

			// Example: "ASP.NET_SessionId=abc; path=/" is passed whole to CommonUrlRequests and
			// kept here as "ASP.NET_SessionId=abc".
			List<String> cookieList = response.headers("Set-Cookie");
			for (String cookie : cookieList) {
				if (cookie.contains("ASP.NET_SessionId")) {
					CommonUrlRequests.getInstance().setSessionIdCookie(cookie);
					mSessionIdCookie = cookie.substring(0, cookie.indexOf(";"));
				}
			}

            // The keys are put into a HashMap, so their order in the JSON text is not fixed. The
            // server must read them by name.
            Map<String, Object> json = new HashMap<>();
            json.put("webLogin", mLoginAttempt);
			json.put("pinCode", mPasswordAttempt);
			json.put("mmsCode", "");
			json.put("name", mName);
			json.put("redirected", true);
			json.put("browserSupportFlushableMode", true);
			json.put("language", locale);
            json.put("userAudioMode", "AUDIO");
            json.put("clientVersion", "7.0.0.0");
			json.put("clientType", mClientType);
			json.put("appShareVersion", "7.5.0.0");
            String jsonString = new JSONObject(json).toString();

			RequestBody postBody = RequestBody.create(JSON, jsonString);
			String endpoint = mModerator?"LoginModeratorWithMobile":"LoginParticipantWithMobile";
			String postUrl = String.format("https://%1$s/anw_join.aspx", mUrl);
			postUrl += "/" + endpoint + "AndAppShareVersion?" + mClientType + "=" + mAppVersion;

			Request request = new Request.Builder()
					.url(postUrl)
					.post(postBody)
					.build();

			Log.d(TAG, "POST query on " + postUrl);

			// The POST uses the same client, so its cookie jar sends the cookies set by the GET.
			mHttpClient.newCall(request).enqueue(
					new InitialLoginPostRequestCallback(mContext, mLoginAttempt, mPasswordAttempt,
							mModerator, mStartFromScratch, mName, mSaveSettings));
		}
	}

	/**
	 * The second step's callback. It collects the login reply and hands it to parseLoginResult on
	 * the OkHttp callback thread.
	 */
	private class InitialLoginPostRequestCallback implements Callback {
		private Context mContext;
		private String mLoginAttempt;
		private String mPasswordAttempt;
		private boolean mModerator;
		private boolean mStartFromScratch;
		private boolean mSaveSettings;
		private String mName;

		InitialLoginPostRequestCallback(Context context, String loginAttempt, String passwordAttempt, boolean moderator,
								   boolean startFromScratch, String name, boolean saveSettings) {
			mContext = context;
			mLoginAttempt = loginAttempt;
			mPasswordAttempt = passwordAttempt;
			mStartFromScratch = startFromScratch;
			mModerator = moderator;
			mName = name;
			mSaveSettings = saveSettings;
		}

		@Override
		public void onFailure(@NonNull Call call, @NonNull IOException e) {
			Log.d(TAG, "Error:" + e);
			if (!call.isCanceled()) {
				raiseLoginFailed(e.toString());
			}
		}

		@Override
		public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
			// Reading line by line and joining the lines drops every line terminator, so a
			// multi-line JSON reply arrives as one string.
			InputStream inputStream = response.body().byteStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String loginResponseData = reader.readLine();
			String rl;
			while ((rl = reader.readLine()) != null) {
				loginResponseData = loginResponseData + rl;
			}

			response.body().close();

			// The ARKA.Conf cookie is recorded before the result is parsed, so the requests that
			// the login's subscribers make already carry it.
			List<String> cookieList = response.headers("Set-Cookie");
			for (String cookie : cookieList) {
				if (cookie.contains("ARKA.Conf")) {
					CommonUrlRequests.getInstance().setArkaConfCookie(cookie);
					mArkaConfCookie = cookie.substring(0, cookie.indexOf(";"));
				}
			}
			// The POST URL is passed on only so the moderator-wait branch can report it.
			parseLoginResult(mContext, loginResponseData, mLoginAttempt, mPasswordAttempt,
					mModerator, mStartFromScratch, mName, mSaveSettings, call.request().url().toString());
		}
	}

	/**
	 * Added to every request made by the client. header() replaces any User-Agent the request
	 * already has rather than adding a second one.
	 */
	private class UserAgentInterceptor implements Interceptor {

		private final String userAgent;

		UserAgentInterceptor(String userAgent) {
			this.userAgent = userAgent;
		}

		@Override
		public Response intercept(@NonNull Chain chain) throws IOException {
			Request originalRequest = chain.request();
			Request requestWithUserAgent = originalRequest.newBuilder()
					.header("User-Agent", userAgent)
					.build();
			return chain.proceed(requestWithUserAgent);
		}
	}

	//this method returns http client reference to the other classes involved into connection management
	public OkHttpClient getHttpClient(boolean resetCookieJar) {
        if(resetCookieJar) {
            if (mHttpClient != null) {
                mHttpClient = null;
            }
        }

        if(mHttpClient == null) {
            try {
                Log.d(TAG, "XXX Creating new HTTP client");
                mCookieJar = new PersistentCookieJar(new SetCookieCache(),
                        new SharedPrefsCookiePersistor(mMainService));
                mHttpClient = new OkHttpClient.Builder()
                        .addInterceptor(new UserAgentInterceptor("AnywhereAndroid_iPhone"))
                        .cookieJar(mCookieJar)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
            } catch (Exception e) {
                Log.e(TAG, "getHttpClient Error: " + e);
            }
        }
        return mHttpClient;
	}

	/**
	 * Valid only after a successful login has stored the login response in the settings.
	 */
	public final boolean isVision(){
        return SettingsController.getInstance().settings.loginResponse.IsNVS;
    }

	public boolean isConnected() {
		return mIsConnected;
	}

	public void setIsConnected(boolean isConnected) {
		this.mIsConnected = isConnected;
	}

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * The branches are checked in order: Logged, then redirect, then await moderator, then error.
	 * A reply with none of these flags set reports nothing.
	 */
	private void parseLoginResult(Context context, String loginResponseData, String confRef, String modPin, boolean moderator,
								  boolean startFromscratch, String name, boolean saveSettings, String url) {
		Log.d(TAG, "parseLoginResult called");
		try {
			LoginResponse loginResponse = new LoginResponse(loginResponseData);
			if (loginResponse.Logged) {
				// The settings get their own LoginResponse, parsed again from the same text,
				// rather than the local object.
				SettingsController.getInstance().settings.loginResponse = new LoginResponse(loginResponseData);

                Bundle params = new Bundle();
				boolean clickedOnLink = SettingsController.getInstance().settings.loginFromLink;
                params.putBoolean("clickedOnLink", clickedOnLink);
                params.putBoolean("isVision", loginResponse.IsNVS);
                params.putString("url", mRedirectedServerAddress);
                params.putString("securityKey", loginResponse.SecurityKey);
                params.putBoolean("startFromScratch", startFromscratch);
                params.putBoolean("saveSettings", saveSettings);
                params.putString("confRef", confRef);
				params.putString("modPin", modPin);
				params.putBoolean("moderator", moderator);
				params.putString("name", name);
				params.putString("loginResponseData", loginResponseData);
				Log.d(TAG, "XXX Broadcasting CALCULATE_PERMISSIONS");
				// Success goes only to the event bus; the error and wait branches also call
				// raiseEvent.
				mMainService.postEventBus(InternalMessage.CALCULATE_PERMISSIONS, params);

			} else if (loginResponse.RedirectionRequiredForZeusOrUrlBranding) {
				// Retries the whole login against the redirect host with startFromScratch false,
				// so the client and cookies stay. The host is non-empty here, so it becomes
				// mRedirectedServerAddress.
				loginAttempt(loginResponse.urlRedirectElements.Host, name, confRef, modPin,
						moderator, loginResponse.OTMCode, SettingsController.getInstance().settings.loginFromLink,
						saveSettings, false);
			} else if (loginResponse.AwaitModerator) {
				Log.d(TAG, "Waiting for moderator");
                Bundle params = new Bundle();
                params.putSerializable("url", url);
                params.putSerializable("name", name);
                params.putSerializable("moderator", moderator);

                // The wait state is sent both to the service callback and to the event bus, with
                // the POST URL, name and role.
                mMainService.raiseEvent(MainServiceCallback.CONNECTION_ON_WAIT_MODERATOR, params);
                mMainService.postEventBus(InternalMessage.CONNECTION_ON_WAIT_MODERATOR, params);

			} else if (loginResponse.LoginError) {
				Log.d(TAG, "LoginError, " + loginResponseData);
				// Example: "Wrong PIN<br>Retry" becomes "Wrong PINRetry"; each "<br>" is removed
				// with no space put in its place.
				String errorMessage = loginResponse.ErrorMessage.replace("<br>", "");

                Bundle params = new Bundle();
                params.putSerializable("errorMessage", errorMessage);

                if(mMainService != null) {
                    mMainService.raiseEvent(MainServiceCallback.CONNECTION_ON_ERROR, params);
                    mMainService.postEventBus(InternalMessage.LOGIN_FAILED , params);
                }
			}
		} catch (Exception e) {
			// Any parse or dispatch exception is logged and reported as a login failure.
			Log.e(TAG, "" + e);
			// Any exception thrown while building or dispatching the result ends here, including
			// one from a redirect retry started inside the try.
			raiseLoginFailed(e.toString());
		}
	}

	/**
	 * If no service instance is set, the failure is dropped without any report.
	 */
	private void raiseLoginFailed(String errorMessage) {
		Bundle params = new Bundle();
		params.putSerializable("errorMessage", errorMessage);
		if (mMainService != null) {
			mMainService.raiseEvent(MainServiceCallback.CONNECTION_ON_ERROR, params);
			mMainService.postEventBus(InternalMessage.LOGIN_FAILED, params);
		}
	}

	/**
	 * Returns null when the package lookup throws, after logging the error.
	 */
	private PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo = null;

		try {
			PackageManager packageManager = context.getPackageManager();
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			Log.e(TAG, "getPackageInfo error:" + e);
		}

		return packageInfo;
	}

	/**
	 * Returns false for a null input. Otherwise it returns true if the input matches the GlobalNum
	 * page on the stored server or any host's nvs_otherendpoints page, but only when
	 * Utils.regexPattern returns a matcher for both patterns.
	 */
	public boolean isGlobalNum(Context context, String pattern) {
		if (pattern == null) {
			return false;
		}
		String mwpServer = SharedPreferencesController.getInstance().getMWPServerUrl(context);
		String patternString = "^https?\\://%1$s/mobile/GlobalNum\\.aspx*";
			// The stored server text is inserted into the regex as it is, so any regex characters
			// in it keep their regex meaning.
			patternString = String.format(patternString, mwpServer);
			Matcher matcher = Utils.regexPattern(patternString, pattern);
		String patternString2 = "^https?\\://.*?/nvs_otherendpoints.aspx";
		Matcher matcher2 = Utils.regexPattern(patternString2, pattern);
			if (matcher != null && matcher2 != null) {
				if (matcher.find() || matcher2.find()) {
					return true;
				}
			}
		return false;
	}

	public void gotKicked(boolean gotKicked) {
		mKicked = gotKicked;
	}
	
	public boolean wasKicked() {
		return mKicked;
	}
	
	/**
	 * The cancel message is posted only when already connected, and in that case mMainService must
	 * be set. The flag update is taken under the lock so that it cannot interleave with a change
	 * to mLoginSucceeded made under the same lock.
	 */
	public void cancelLoginInProgress(boolean isAlreadyConnected) {
		if (isAlreadyConnected) {
			mMainService.postEventBus(InternalMessage.CANCEL_LOGIN_IN_PROGRESS, new Bundle());
		}

		synchronized (mConnectionStateToken) {
			// Once the login has succeeded, a cancel no longer marks it as cancelled.
			if (!mLoginSucceeded) {
				mCancelledLogin = true;
				mConnectAttemptWhileDisconnectionNotEnded = false;
			}
		}
	}

	public boolean isCancelledLogin() {
		return mCancelledLogin;
	}
	
	public void disconnect(boolean connectionLost) {
		disconnect(connectionLost, false);
	}

	/**
	 * Disconnection is only requested here, through an event-bus message carrying both flags. Any
	 * exception, such as from an unset service, is logged and not thrown.
	 */
	public void disconnect(boolean connectionLost, boolean force) {
	    try {
            Bundle params = new Bundle();
            params.putBoolean("connectionLost", connectionLost);
            params.putBoolean("force", force);
            mMainService.postEventBus(InternalMessage.DISCONNECT, params);

        } catch (Exception e) {
	        Log.e(TAG, "" + e);
        }
	}

	public boolean getDisconnectingIsInProgress() {
		return mDisconnectingInProgress;
	}
}
