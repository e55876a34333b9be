/*
 * Shows the splash screen and decides where the app goes next. With a conference reference and PIN
 * code in the launch intent, it either starts a login at once or first asks for a participant
 * name; without them, it opens the login screen after a two-second delay. The activity listens for
 * connection callbacks and receives bus events through an @Subscribe method. A
 * CALCULATE_PERMISSIONS event or a wait-for-moderator callback leads to permission checks, an
 * explanatory popup and a request with code 102; onRequestPermissionsResult then continues to the
 * lobby, posts the login-success event or shows a permission-denied dialog. The flags below carry
 * state across these asynchronous permission and lifecycle steps.
 */
package com.sydabex.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.components.EditTextWithKeyboardHandler;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.PermissionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.service.eventListeners.IConnectionListener;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.login.LoginActivity;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.service.CalendarJobService;
import com.sydabex.vision.service.CalendarScanReceiver;

import org.greenrobot.eventbus.Subscribe;

/**
 * Of the listener callbacks, only wait-for-moderator, failure and error do anything here; the
 * success and pre-call callbacks are left empty.
 */
public class SplashScreenActivity extends FragmentActivityBase implements IConnectionListener {
    /**
     * Delay in milliseconds before leaving for LoginActivity when no conference extras are
     * present; the spinner or name popup appears 150 ms after this same delay.
     */
    private static final int SPLASH_TIME_OUT = 2000;
    private static final String TAG = "SplashScreenActivity";

    /**
     * Assigned in onCreate and set back to null in onDestroy, so getInstance returns null before
     * creation and after destruction.
     */
    private static SplashScreenActivity mInstance;
    private ObjectAnimator mAnimator;
    /**
     * Tracks onPause/onResume so that a permissions event arriving in the background is stored
     * instead of opening dialogs.
     */
    private boolean mPaused = false;
    /**
     * Set by the first wait-for-moderator callback; loginANW reads it to go to the waiting screen
     * instead of posting login success, and goToWaitForModerator clears it.
     */
    private boolean mGoToWaitForModeratorAfterCheckPermissions = false;
    /**
     * Holds the launch extras once a login attempt is started from this screen; other code reads
     * them through getAutoLoginParams.
     */
    private Bundle mAutoLoginParams;
    /**
     * Keeps openPermissionDeniedDialog from stacking a second dialog, and makes onEventReceived
     * drop permission events while the dialog is up.
     */
    private boolean mPermissionDeniedDialogOpened = false;
    /**
     * True between askPermissions and the matching onRequestPermissionsResult; a result that
     * arrives while it is false is ignored.
     */
    private boolean isWaitingForPermission;
    /**
     * Copy of the route flag given to askPermissions; the result handler uses it to choose between
     * the lobby and loginANW.
     */
    private boolean loginSuccessfulForVision;
    private boolean mAutoLoginManaged = false;
    /**
     * A CALCULATE_PERMISSIONS event received while paused; onResume replays it once and clears it,
     * and a later paused event overwrites an earlier one.
     */
    private InternalEvent mSkippedPermissionsEvent;

    public static SplashScreenActivity getInstance(){
        return mInstance;
    }


    /**
     * Stays null until manageAutoLogin or login start a login attempt.
     */
    public Bundle getAutoLoginParams() {
        return mAutoLoginParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockOrientation();
        setContentView(R.layout.activity_splash_screen);
        mInstance = this;
        // The listener added here is removed again in onDestroy.
        MainServiceController.getInstance().addServiceListener(this, true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // Runs on the first resume only; the intent extras choose the path.
        if (!mAutoLoginManaged) {
            mAutoLoginManaged = true;
            manageAutoLogin();
        } else if (mSkippedPermissionsEvent != null) {
            // A permissions event that came while paused is handled now.
            InternalEvent skipped = mSkippedPermissionsEvent;
            mSkippedPermissionsEvent = null;
            onEventReceived(skipped);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request issued by askPermissions, with code 102, is handled.
        if (requestCode == 102) {
            // Three verdicts come from the parallel arrays. Audio/video stays on unless CAMERA or
            // RECORD_AUDIO was denied. Calendar turns on only if READ_CALENDAR was granted. The
            // Anywhere login is allowed unless some permission other than READ_CALENDAR was
            // denied. Example: CAMERA granted and READ_CALENDAR denied gives true, false, true.
            // With empty arrays, all three keep their starting values.
            boolean enableVideoAndAudioFeatures = true;
            boolean enableCalendarFeatures = false;
            boolean allowLoginANW = true;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) ||
                        permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        enableVideoAndAudioFeatures = false;
                    }
                }

                if(permissions[i].equals(Manifest.permission.READ_CALENDAR)){
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        enableCalendarFeatures = true;
                    }
                }

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                        !permissions[i].equals(Manifest.permission.READ_CALENDAR)) {
                    allowLoginANW = false;
                }
            }
            if (isWaitingForPermission) {
                // A granted calendar permission starts the calendar job on API 24 (N) and above,
                // and scans the calendar once on every version.
                if (enableCalendarFeatures){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        CalendarJobService.startJob(getApplicationContext());
                    }
                    CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
                }
                // The Vision route needs camera and microphone; without them the connection is
                // dropped and the denied dialog opens. The Anywhere route tolerates a missing
                // calendar permission but nothing else.
                if(loginSuccessfulForVision){
                    if (enableVideoAndAudioFeatures){
                        goToLobby();
                    } else{
                        ConnectionController.getInstance().disconnect(false, true);
                        openPermissionDeniedDialog();
                    }
                } else {
                    if (allowLoginANW){
                        loginANW();
                    }
                    else{
                        ConnectionController.getInstance().disconnect(false, true);
                        openPermissionDeniedDialog();
                    }
                }
                // Cleared only after the chosen route has started, so a repeated result with no
                // new request does nothing.
                isWaitingForPermission = false;
            }
        }
    }

    /**
     * Hands over to LobbyActivity with clickedOnLink set, ends this activity's bus subscription,
     * marks the connection as established and closes the splash screen.
     */
    private void goToLobby() {
        Intent intent = new Intent(this, LobbyActivity.class);
        intent.putExtra("clickedOnLink", true);
        startActivity(intent);
        MainServiceController.getInstance().unregisterToEventBus(this);
        ConnectionController.getInstance().setIsConnected(true);
        finish();
        unlockOrientation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the endlessly repeating spinner animation together with the activity.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        MainServiceController.getInstance().removeServiceListener(this);
        mInstance = null;
    }


    /**
     * Picks a route from the launch extras. With confRef and PINCode present, a login attempt
     * starts at once if a name is known or isModerator is true; otherwise the name popup is shown.
     * Without them, LoginActivity opens after SPLASH_TIME_OUT with the extras forwarded.
     */
    private void manageAutoLogin() {
        Bundle extras = getIntent().getExtras();

        boolean isModerator = false;
        String participantName = "";
        boolean showNamePopup = false;

        // When the isModerator extra is present, the stored-name lookup is skipped:
        // participantName stays empty and showNamePopup stays false, so only a name extra or a
        // true isModerator avoids the popup.
        if (extras != null && extras.containsKey("isModerator")) {
            isModerator = extras.getBoolean("isModerator");
        } else {
            participantName = SharedPreferencesController.getInstance().getName(this);
            if (participantName.isEmpty()) { // fall back to the device owner's profile name
                participantName = getOwnerName();
            }
            // A stored name replaces the owner name and sets showNamePopup, which sends the flow
            // down the immediate-login branch below, not the popup.
            if (!Utils.isEmpty(SharedPreferencesController.getInstance().getName(this))) {
                participantName = SharedPreferencesController.getInstance().getName(this);
                showNamePopup = true;
            }
        }

        if (extras != null && extras.containsKey("confRef") && extras.containsKey("PINCode")) {
            if (extras.containsKey("name")) {
                String nameUsedForLogin = extras.getString("name");
                if (!Utils.isEmpty(nameUsedForLogin)) {
                    showNamePopup = true;
                    participantName = nameUsedForLogin;
                }
            }
            // Example: no stored name, no name extra and no isModerator key leaves showNamePopup
            // false, so the name layout appears prefilled with the owner name. With a stored name,
            // the else branch logs in with it right away.
            if (!showNamePopup && !isModerator) {
                startSpinnerAnimation(true, participantName);
            } else {
                // The extras are kept before the attempt starts, so they are already readable when
                // connection callbacks arrive.
                mAutoLoginParams = extras;
                String url = SharedPreferencesController.getInstance().getServerUrl(getApplicationContext());
                ConnectionController.getInstance().loginAttempt(url, participantName, extras.getString("confRef"), extras.getString("PINCode"), isModerator, extras.getString("OTMCode"), true,true, true);
                startSpinnerAnimation();
            }
        } else {
            final SplashScreenActivity activity = this;
            // The delayed task forwards the extras so LoginActivity receives the same launch data.
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (extras != null) intent.putExtras(extras);
                ANWDebug.log(TAG, "postDelayed called");
                activity.startActivity(intent);
                activity.finish();
                activity.unlockOrientation();
                activity.overridePendingTransition(R.anim.appear, R.anim.disappear);
            }, SPLASH_TIME_OUT);
        }
    }

    /**
     * Variant for a login that is already under way: spinner only, no name popup.
     */
    private void startSpinnerAnimation() {
        startSpinnerAnimation(false, null);
    }

    /**
     * Runs 150 ms after SPLASH_TIME_OUT and does nothing if the activity is already finishing, for
     * example after a connection callback has left this screen.
     */
    private void startSpinnerAnimation(boolean showPopupToInsertName, String defaultName) {
        final SplashScreenActivity activity = this;
        new Handler().postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            if (showPopupToInsertName) {
                final View view = activity.findViewById(R.id.common_splash_participantNameLayout);
                view.setVisibility(View.VISIBLE);
                EditTextWithKeyboardHandler editText = view.findViewById(R.id.partNameTb);
                editText.setText(defaultName);
                // Both the keyboard Done action and the button call login(); returning false lets
                // the editor keep its default handling of the action.
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        activity.login();
                    }
                    return false;
                });
                AnimateButton loginButton = view.findViewById(R.id.login_part_bt);
                loginButton.setOnClickListener((v) -> {
                    activity.login();
                });
            }

            // The animator is created only once; a repeated call still sets up the popup but
            // leaves the running animation alone.
            if (mAnimator == null) {
                ImageView imageView = (ImageView) activity.findViewById(R.id.splashscreen_spinner);
                // The spinner stays hidden while the name popup is up, and login() makes it
                // visible again.
                if (showPopupToInsertName) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
                // Sweeps the spinner drawable's level through its full 0–10000 range every 2000
                // ms, repeating until onDestroy cancels it.
                mAnimator = ObjectAnimator.ofInt(imageView.getDrawable(), "level", 0, 10000).setDuration(2000);
                mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                mAnimator.start();
            }
        }, SPLASH_TIME_OUT + 150);
    }

    /**
     * Does nothing if the name is empty. Otherwise it swaps the popup for the spinner, stores the
     * typed name in preferences and attempts a non-moderator login with the launch extras. Without
     * extras, the name is saved but no attempt is made.
     */
    private void login() {
        final View view = findViewById(R.id.common_splash_participantNameLayout);
        EditTextWithKeyboardHandler editText = view.findViewById(R.id.partNameTb);
        if (!Utils.isEmpty(editText.getText().toString())) {
            findViewById(R.id.splashscreen_spinner).setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            Bundle extras = getIntent().getExtras();
            mAutoLoginParams = extras;
            SharedPreferencesController.getInstance().updateName(this, editText.getText().toString());
            if (extras != null) {
                String url = SharedPreferencesController.getInstance().getServerUrl(getApplicationContext());
                ConnectionController.getInstance().loginAttempt(url, editText.getText().toString(), extras.getString("confRef"), extras.getString("PINCode"), false, extras.getString("OTMCode"), true, true, true);
            }
        }
    }


    /**
     * Try to extract logged in user name.
     */
    private String getOwnerName() {
        try {
            String name = "";
            // A null cursor yields an empty name, and any exception from the query or the reads is
            // logged as a warning and also yields an empty name.
            Cursor c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            if (c != null) {
                try {
                    c.moveToFirst();
                    String isOwner = c.getString(c.getColumnIndex(ContactsContract.Profile.IS_USER_PROFILE));
                    String ownerName = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                    // A row counts only if it is flagged as the user's own profile ("1") and has a
                    // non-null display name.
                    if (isOwner.equals("1") && ownerName != null) {
                        name = ownerName;
                    }
                } finally {
                    // The cursor is closed even when a read throws, before the outer catch runs.
                    c.close();
                }
            }
            return name;
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex.getMessage(), ANWDebug.eSeverityType.WARN);
        }
        return "";
    }

    /**
     * After a Vision login, decides whether to explain, request or skip permissions, using the
     * list from PermissionController with the Vision flag. If a rationale is due for camera or
     * microphone, the explanation popup comes first. If a rationale is due for calendar, or
     * camera/microphone is in the list, the request goes out at once. Otherwise it goes straight
     * to the lobby, starting the calendar job and scan only when the list is empty.
     */
    private void calculatePermissionsToAutoLoginVision() {
        String[] permissions = PermissionController.getInstance().checkLoginAndSplashScreenActivityPermissions(getApplicationContext(), true);
        boolean enableVideoAndAudioFeatures = false;
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.RECORD_AUDIO)) {
                enableVideoAndAudioFeatures = true;
                break;
            }
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            displayPermissionsPopup(permissions, true);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)){
            askPermissions(permissions, true);
        } else if (enableVideoAndAudioFeatures) {
            askPermissions(permissions,true);
        } else {
            if (permissions.length == 0){ // no calendar permission asked
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    CalendarJobService.startJob(getApplicationContext());
                }
                CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
            }
            goToLobby();
        }
        // The transition override runs on every route, including those that only open a dialog or
        // a permission request.
        overridePendingTransition(R.anim.appear, R.anim.disappear);
    }


    /**
     * Same decision for an Anywhere login. A rationale due for camera, microphone, calendar or
     * storage shows the explanation popup. Otherwise any listed permission is requested directly,
     * and an empty list starts the calendar job and scan and then continues with loginANW.
     */
    private void calculatePermissionsToAutoLoginAnywhere() {
        String[] permissions = PermissionController.getInstance().checkLoginAndSplashScreenActivityPermissions(getApplicationContext(), false);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)) {
            displayPermissionsPopup(permissions, false);
        } else if (permissions.length > 0) {
            askPermissions(permissions,false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                CalendarJobService.startJob(getApplicationContext());
            }
            CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
            loginANW();

        }
        overridePendingTransition(R.anim.appear, R.anim.disappear);
    }

    /**
     * Continues an Anywhere login once permissions are settled. If the wait-for-moderator callback
     * came first, it goes to the waiting screen. Otherwise it posts LOGIN_ON_SUCCESS with
     * isVision=false on the service's event bus and marks the connection as established.
     */
    private void loginANW(){
        if (mGoToWaitForModeratorAfterCheckPermissions) {
            goToWaitForModerator();
        } else {
            Log.d(TAG, "XXX Broadcasting LOGIN_ON_SUCCESS");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isVision", false);
            MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
            ConnectionController.getInstance().setIsConnected(true);
        }

    }

    /**
     * Explains why permissions are needed, using the Vision or Anywhere text, in a dialog marked
     * non-cancelable. OK goes on to the system request with the same list; Cancel drops the
     * connection and closes the splash screen.
     */
    public void displayPermissionsPopup(String[] permissions, boolean loginSuccessfulForVision){
        final AppMessageDialogFragment associateSharedFilesFragment;
        if (loginSuccessfulForVision){
            associateSharedFilesFragment = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title),
                    getString(R.string.common_permissions_authorizations_requested_vision), true);
        } else {
            associateSharedFilesFragment = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title),
                    getString(R.string.common_permissions_authorizations_requested_anw), true);
        }
        associateSharedFilesFragment.setCancelable(false);
        final SplashScreenActivity activity = this;
        associateSharedFilesFragment.setOkClicked(() -> activity.askPermissions(permissions, loginSuccessfulForVision));
        associateSharedFilesFragment.setCancelClicked(() -> {
            ConnectionController.getInstance().disconnect(false, true);
            activity.finish();
            activity.unlockOrientation();
        });
        associateSharedFilesFragment.setTransparentBackground(false);
        associateSharedFilesFragment.show();
    }

    /**
     * Below API 23 (M) there are no runtime requests, so it returns without setting
     * isWaitingForPermission. Otherwise it records the pending request and the route for
     * onRequestPermissionsResult; the code 102 must match the check there.
     */
    public void askPermissions(String[] permissions, boolean loginSuccessfulForVision){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        isWaitingForPermission = true;
        this.loginSuccessfulForVision = loginSuccessfulForVision;
        Log.d(TAG, "Requesting permissions");
        requestPermissions(permissions, 102);


    }

    /**
     * Shown when required permissions were refused; the guard flag is reset by either button.
     */
    public void openPermissionDeniedDialog() {
        if (mPermissionDeniedDialogOpened) return;
        mPermissionDeniedDialogOpened = true;

        final AppMessageDialogFragment associateSharedFilesFragment = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_denied_title),
                getString(R.string.common_permissions_denied_message),
                true);
        associateSharedFilesFragment.setCancelable(false);
        // OK is labelled as quit and cancel as settings; both buttons drop the connection and
        // finish this activity.
        associateSharedFilesFragment.setOkButtonText(getString(R.string.common_permissions_denied_quit_button));
        associateSharedFilesFragment.setCancelButtonText(getString(R.string.common_permissions_denied_settings_button));
        final SplashScreenActivity activity = this;
        associateSharedFilesFragment.setOkClicked(() -> {
            activity.finish();
            activity.unlockOrientation();
            ConnectionController.getInstance().disconnect(false, true);
            activity.mPermissionDeniedDialogOpened = false;
        });
        associateSharedFilesFragment.setCancelClicked(new Runnable() {
            @Override
            public void run() {
                // NEW_TASK opens the app's system settings page in its own task, so it stays up
                // after this activity finishes.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                associateSharedFilesFragment.hide();
                activity.mPermissionDeniedDialogOpened = false;
                ConnectionController.getInstance().disconnect(false, true);
                activity.finish();
                activity.unlockOrientation();
            }
        });
        associateSharedFilesFragment.setTransparentBackground(false);
        associateSharedFilesFragment.show();
    }


    @Override
    public void onConnectedOnSuccess(Bundle msg) {

    }

    @Override
    public void onReconnectedOnSuccess(Bundle msg) {

    }

    /**
     * Only the first callback acts: it sets the flag that routes loginANW to the waiting screen
     * and runs the Anywhere permission check. Repeats are ignored until goToWaitForModerator
     * clears the flag.
     */
    @Override
    public void onConnectionOnWaitModerator(Bundle msg) {
        ANWDebug.log(TAG, "onConnectionOnWaitModerator called");
        if (!mGoToWaitForModeratorAfterCheckPermissions) {
            mGoToWaitForModeratorAfterCheckPermissions = true;
            calculatePermissionsToAutoLoginAnywhere();
        }
    }

    /**
     * Clears the flag first, then opens LoginActivity with waitForModerator=true, leaves the event
     * bus and finishes.
     */
    private void goToWaitForModerator() {
        mGoToWaitForModeratorAfterCheckPermissions = false;
        Bundle bundle = new Bundle();
        bundle.putBoolean("waitForModerator", true);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
        MainServiceController.getInstance().unregisterToEventBus(this);
        finish();
        unlockOrientation();
    }

    /**
     * Returns to LoginActivity with connectionFailed=true, clearing the task and closing the
     * splash screen.
     */
    @Override
    public void onConnectionOnFailure(Bundle msg) {
        ANWDebug.log(TAG, "onConnectionOnFailure called");
        Bundle bundle = new Bundle();
        bundle.putBoolean("connectionFailed", true);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        unlockOrientation();
    }

    /**
     * Same route as a failure, but flagged with connectionError=true.
     */
    @Override
    public void onConnectionOnError(Bundle msg) {
        ANWDebug.log(TAG, "onConnectionOnError called");
        Bundle bundle = new Bundle();
        bundle.putBoolean("connectionError", true);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        unlockOrientation();
    }

    @Override
    public void onConnectedOnSuccessPreCall(MainService service, Bundle msg) {

    }

    @Override
    public void onReconnectedOnSuccessPreCall(MainService service, Bundle msg) {

    }

    @Override
    public void onConnectionOnWaitModeratorPreCall(MainService service, Bundle msg) {

    }

    @Override
    public void onConnectionOnFailurePreCall(MainService service, Bundle msg) {

    }

    @Override
    public void onConnectionOnErrorPreCall(MainService service, Bundle msg) {

    }

    /**
     * CALCULATE_PERMISSIONS matters only when clickedOnLink is set. While paused, the event is
     * parked for onResume. Otherwise it starts the Vision or Anywhere permission check, unless the
     * denied dialog is open, in which case it is dropped. Missing bundle keys read as false.
     */
    @Subscribe
    public void onEventReceived(InternalEvent event) {
        Log.d(TAG, "onEventReceived called: " + event.getType());
        Bundle bundle = event.getBundle();
        switch (event.getType()) {
            case CALCULATE_PERMISSIONS:{
                boolean clickedOnLink = bundle.getBoolean("clickedOnLink");
                boolean isVision = bundle.getBoolean("isVision");
                if (clickedOnLink && mPaused) {
                    mSkippedPermissionsEvent = event;
                }
                if (clickedOnLink && !mPaused && !mPermissionDeniedDialogOpened){
                    if (isVision){
                        calculatePermissionsToAutoLoginVision();
                    } else {
                        calculatePermissionsToAutoLoginAnywhere();
                    }
                }
                break;
            }
            // Hands over to the main screen, finishes and stops bus delivery; other event types
            // fall through without any action.
            case CONNECTION_ON_SUCCESS:
                DispatcherActivity.goToMainActivity(this);
                finish();
                unlockOrientation();
                MainServiceController.getInstance().unregisterToEventBus(this);
                break;
        }
    }

}
