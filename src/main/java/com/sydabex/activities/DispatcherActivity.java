/*
 * Entry point that turns an incoming link into the right screen and then closes itself. It reads
 * the link from the intent data or a "uri" extra, keeps it in the static uri field (mirrored into
 * WBXVoipActivity.uri), and starts the audio service. GlobalNumActivity reads the link from that
 * static field. Links containing "webexVOIP" go to WBXVoipActivity. Other links are routed, in
 * order, to the global number page, the recording player, the main screen when the current
 * connection matches, or the login or splash screen. The screen-starting helpers are public and
 * static, so they work with any Context.
 */
package com.sydabex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.R;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.activities.tablet.ANWMainActivityTB;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.login.LoginActivity;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.webex.activities.WBXVoipActivity;
import com.sydabex.webex.services.WBXVoipService;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

/**
 * The Class DispatcherActivity: It is to manage all Anywhere entry points.
 */
public class DispatcherActivity extends ActivityBase {

    private static final String TAG = DispatcherActivity.class.getSimpleName();

    /** The uri. */
    public static String uri = null;

    /**
     * Set only inside the service controller callback below, where it supplies the context and
     * event bus for both connection controllers.
     */
    private MainService mCommonService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        LogWebExCrossLaunchedState("onCreate - " + (savedInstanceState != null ? savedInstanceState.toString() : null));

        ANWDebug.log(TAG, "Start or Awake Audio Service...", ANWDebug.eSeverityType.INFO);
        Intent serviceIntent = new Intent(getApplicationContext(), WBXVoipService.class);
        getApplicationContext().startService(serviceIntent);
        // Cleared before every dispatch so the WebEx flag reflects only the current link; the
        // check below sets it again when needed.
        WBXVoipActivity.isWebExCrossLaunched = false ;

        LogSignForWebEx();


        // A launch from recents replays the old intent, so reading it is skipped. The static uri
        // then keeps whatever this process last stored, which is null in a fresh process.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

            DispatcherActivity.uri = getIntent().getDataString();
            WBXVoipActivity.uri = DispatcherActivity.uri ;

            if (DispatcherActivity.uri != null) {
                ANWDebug.log(TAG, "URI found in Intent (" + getIntent().getDataString() + ")");
            } else {
                // Links forwarded as extras arrive under the "uri" key; FirstMessageActivity
                // passes its extras on unchanged. If that key is absent, both fields become null.
                DispatcherActivity.uri = getIntent().getStringExtra("uri");
                WBXVoipActivity.uri = getIntent().getStringExtra("uri");
                ANWDebug.log(TAG, "URI found in Intent extras (" + DispatcherActivity.uri + ")");
            }
        }



        if ((uri != null) && uri.contains("webexVOIP")) {
            ANWDebug.log(TAG, "WebEx URI found :" + uri);

            WBXVoipActivity.isWebExCrossLaunched = true;
        }

        // Any live streaming session is disconnected, with "*" as the argument, before switching
        // to WebEx.
        if(WBXVoipActivity.isWebExCrossLaunched) {
            if(ANWStreamingController.getInstance().isConnected()) {
                ANWController.getInstance().sendAction_userControlsDisconnect("*");
            }

            // change to WebEx activity
            ANWDebug.log(TAG, "Start the WebEx Activity.");
            Intent intent = new Intent(this, WBXVoipActivity.class);
            intent.putExtra("uri", uri);
            // If a WBXVoipActivity is already in the task, the activities above it are removed and
            // it is relaunched at the top with this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);


        }
        else {
            startAnywhereVisionOrGlobalNumOrRecordingPlayer(uri);
        }

        // Fonts are loaded into shared static fields on every dispatch, replacing any earlier
        // Typeface objects.
        ANWConstant.TYPEFACE_ROBOTO = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        ANWConstant.TYPEFACE_ROBOTO_BOLD = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        // The dispatcher finishes right after routing, so it is not left on the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogWebExCrossLaunchedState("onResume");

        // Starts WBXVoipActivity again whenever this activity resumes with the WebEx flag set,
        // passing the same static uri.
        if(WBXVoipActivity.isWebExCrossLaunched ) {
            ANWDebug.log(TAG, "crossLaunch from the resume.");
            // change to WebEx activity
            startActivity(new Intent(this, WBXVoipActivity.class).putExtra("uri", uri));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogWebExCrossLaunchedState("onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogWebExCrossLaunchedState("onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart called");

        LogWebExCrossLaunchedState("onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogWebExCrossLaunchedState("onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LogWebExCrossLaunchedState("onRestart");
    }

    /**
     * Start Anywhere, Vision, GlobalNumActivity or RecordingPlayerActivity.
     *
     * @param uri The uri with the login data.
     */
    public void startAnywhereVisionOrGlobalNumOrRecordingPlayer(String uri) {
        // Checks run in a fixed order, so a link that is both a global number and a player link
        // opens GlobalNumActivity. That screen gets no link in its intent and reads
        // DispatcherActivity.uri instead.
        if (ConnectionController.getInstance().isGlobalNum(this, uri)) {
            Intent i = new Intent(this, GlobalNumActivity.class);
            ANWDebug.log(TAG, "GlobalNumActivity: " + uri);
            startActivity(i);
        } else if (isRecordingPlayer(uri)) {
            Intent i = new Intent(this, RecordingPlayerActivity.class);
            ANWDebug.log(TAG, "RecordingPlayerActivity: " + uri);
            startActivity(i);
        } else {
            ANWDebug.log(TAG, "StartAnywhereVisionOrGlobalNum - get parameters of url: " + uri);
            Bundle parameters = null;
            // A null link leaves parameters null, which the checks below treat as no conference
            // requested. A non-null link always yields a Bundle, possibly empty.
            if (uri != null) {
                parameters = getUrlParameters(uri);
            }

            ConnectionController conController = ConnectionController.getInstance();
            // The current connection is reused when it is up and not being torn down, and the link
            // names either no conference or the confRef already in settings. Example: while
            // connected to confRef "123", conference=123 opens the main screen, but conference=999
            // falls to the last branch and logs in with the new parameters.
            if (conController.isConnected() && !conController.getDisconnectingIsInProgress() && (parameters == null || parameters.getString("confRef") == null || parameters.getString("confRef").equals(SettingsController.getInstance().settings.confRef))) {

                if (ConnectionController.getInstance().isVision()) {
                    // For Vision, the main screen opens only once MainActivityController is
                    // initialized; otherwise no screen is started here and the dispatcher just
                    // finishes.
                    if (MainActivityController.getInstance().initialized) {
                        goToMainActivity(this);
                    }
                } else {
                    goToMainActivity(this);
                }
                // create the main Activity because we are already logged in, and we can connect directly.
            } else if (conController.wasKicked() && (parameters == null)) {
                startLoginOrSplashScreenIntent(this, null);
            } else {

                Log.d(TAG, "Initializing service controller");
                // The login or splash screen below is started right after initController is
                // called, without depending on this callback having run. When the callback runs,
                // it gives the service to both connection controllers as context and registers
                // them on its event bus.
                MainServiceController.getInstance().initController(getApplicationContext(),
                        new Utils.Callback() {

                            @Override
                            public void execute(Object obj) {
                                mCommonService = MainServiceController.getInstance().getServiceInstance();
                                AnywhereConnectionController conController = AnywhereConnectionController.getInstance();
                                AnywhereConnectionController.getInstance().setContext(mCommonService);
                                mCommonService.registerToBusEvent(AnywhereConnectionController.getInstance());

                                VisionConnectionController visionController = VisionConnectionController.getInstance();
                                visionController.setContext(mCommonService);
                                mCommonService.registerToBusEvent(visionController);
                            }

                            @Override
                            public void failed(Object obj, Throwable ex) {
                                Log.e(TAG, "XXX Could not register connection controllers");
                            }
                        });

                startLoginOrSplashScreenIntent(this, parameters);

                // start splash screen for auto login or page for login
            }
        }
    }


    /**
     * Start the Login or the Splash screen activity.
     *
     * @param context The activity context.
     * @param parameters The parameters.
     */
    public static void startLoginOrSplashScreenIntent(Context context, Bundle parameters) {
        ANWDebug.log(TAG, "startLoginOrSplashScreenIntent");
        // Stores the tablet flag from the isTablet resource; goToMainActivity later reads it back
        // from MainService.isTablet.
        MainService.setIsTablet(context.getResources().getBoolean(R.bool.isTablet));
        Intent intent = null;
        // Any non-null Bundle, even an empty one, selects the splash screen and passes its entries
        // along as extras.
        if (parameters != null) { // start splashScreen
            intent = new Intent(context, SplashScreenActivity.class);
            if (parameters != null) {
                intent.putExtras(parameters);
            }
        } else { // start LoginActivity
            // Login without parameters first clears loginFromLink in the settings.
            SettingsController.getInstance().settings.loginFromLink = false;

            intent = new Intent(context, LoginActivity.class);
            if (parameters != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(parameters);
            }
        }
        ANWDebug.log(TAG, "startLoginOrSplashScreenIntent(" + WBXVoipActivity.isWebExCrossLaunched + ", " + uri + ")");
        context.startActivity(intent);
    }

    /**
     * Start the Vision MainActivity or the Anywhere ANWMainActivityTB/ANWMainActivitySP.
     *
     * @param context The activity context
     */
    public static void goToMainActivity(Context context) {

        // Vision sessions always use MainActivity. Otherwise the tablet flag picks
        // ANWMainActivityTB or ANWMainActivitySP, so the choice depends on
        // startLoginOrSplashScreenIntent having set that flag earlier in this process.
        if (ConnectionController.getInstance().isVision()) {
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
        } else {
            if (MainService.isTablet) {
                Intent intent = new Intent(context, ANWMainActivityTB.class);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, ANWMainActivitySP.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Is recording player.
     *
     * @param stringUrl the string url
     * @return true, if is recording player
     */
    private boolean isRecordingPlayer(String stringUrl) {
        if (stringUrl != null) {
            Matcher m = Utils.regexPattern("^https?\\://.*?/player/\\?q=.*", stringUrl);
            if (m != null) {
                if (m.find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scan and return the url parameters
     *
     * @param stringUrl The uri
     * @return The url parameters
     */
    private Bundle getUrlParameters(String stringUrl) {
        // Returns null only for a null link; otherwise returns a Bundle with whichever of confRef,
        // PINCode, isModerator, name and OTMCode could be read.
        Bundle bundle = null;
        if (stringUrl != null) {
            try {
                Uri uri = Uri.parse(stringUrl);
                bundle = new Bundle();
                // A "P" parameter carries the values encoded together and is decoded by
                // ANWUrlParameters. When "P" is present, the plain conference, pin, name and
                // otmcode parameters are ignored.
                if (uri.getQueryParameterNames().contains("P")) {
                    try {
                        ANWUrlParameters params = new ANWUrlParameters(uri.getQueryParameter("P"));
                        // When the decoded Conference equals the conference reference saved in
                        // shared preferences, the saved moderator PIN replaces the link's PIN and
                        // isModerator is set.
                        if (params.getValue("Conference").equals(SharedPreferencesController.getInstance().getConfRef(this))) {

                            bundle.putString("confRef", SharedPreferencesController.getInstance().getConfRef(this));
                            bundle.putString("PINCode", SharedPreferencesController.getInstance().getModPin(this));
                            bundle.putBoolean("isModerator", true);
                            bundle.putString("OTMCode", params.getValue("OTMCode"));

                        } else {
                            bundle.putString("confRef", params.getValue("Conference"));
                            bundle.putString("PINCode", params.getValue("PIN"));
                            bundle.putString("OTMCode", params.getValue("OTMCode"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        ANWDebug.log(TAG, e);
                    }
                } else {
                    // Names match case-insensitively, e.g. "?Conference=42&PIN=7&name=x" gives
                    // confRef "42", PINCode "7" and name "x". If two spellings of one name appear,
                    // the one handled last wins.
                    for (String queryParam : uri.getQueryParameterNames()) {
                        if (queryParam.toLowerCase().equals("conference")) {
                            bundle.putString("confRef", uri.getQueryParameter(queryParam));
                        }
                        if (queryParam.toLowerCase().equals("pin")) {
                            bundle.putString("PINCode", uri.getQueryParameter(queryParam));
                        }
                        if (queryParam.toLowerCase().equals("name")) {
                            bundle.putString("name", uri.getQueryParameter(queryParam));
                        }
                        if (queryParam.toLowerCase().equals("otmcode")) {
                            bundle.putString("OTMCode", uri.getQueryParameter(queryParam));
                        }
                    }
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        }
        return bundle;
    }

    /**
     * Logs a lifecycle step together with the WebEx flag and the static uri, e.g. "onStart(false,
     * null)".
     */
    private void LogWebExCrossLaunchedState(String message) {
        ANWDebug.log(TAG, message + "(" + WBXVoipActivity.isWebExCrossLaunched + ", " + uri + ")");
    }

    /**
     * Writes each signing certificate of this package to the debug log as its hex character
     * string; if the package is not found, only a stack trace is printed.
     */
    private void LogSignForWebEx() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            android.content.pm.Signature[] signatures = info.signatures;

            for (Signature signature : signatures) {
                ANWDebug.log(TAG,"sign = " +signature.toCharsString());
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogWebExCrossLaunchedState("onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogWebExCrossLaunchedState("onRestoreInstanceState");
    }
}
