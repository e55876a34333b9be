/*
 * Runs a VoIP audio call for a WebEx cross launch and then hands control back to WebEx. On each
 * resume it registers itself as listener on WBXVoipServiceConnection, reads a launch URI from the
 * intent's "uri" extra or the static uri field, and splits its HCD, Role and ID query parameters
 * into connection fields. If that parse succeeds and no call is up, it binds WBXVoipService, and
 * once bound StartAudioCall passes those fields to the service in a Bundle. Service events come
 * back through the IVoipServiceListener methods, which post RefreshUI onto the UI thread to update
 * the call and speaker buttons and fire the callback URI with result 1 or 0. bBoundToService and
 * mServiceInstance are set and cleared together, and IsVoipConnected checks the flag before
 * touching the instance.
 */
package com.sydabex.webex.activities;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.service.MainService;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.webex.models.WBXVoip;
import com.sydabex.webex.services.IVoipServiceListener;
import com.sydabex.webex.services.WBXVoipService;
import com.sydabex.webex.services.WBXVoipServiceConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity to cross-launch WebEx
 *
 **/

public class WBXVoipActivity extends ActivityBase implements IVoipServiceListener {

    // Members
    public static String uri;
    /**
     * Set true by onResume once the static uri is non-empty, and reset together with uri when
     * RefreshUI handles a disconnect.
     */
    public static boolean isWebExCrossLaunched = false;
    private static final String TAG = "WBXVoipActivity";

    /**
     * Holds this instance's hashCode as a string, set in onCreate and used only as a prefix in the
     * onRestart log line.
     */
    private String id_2;
    private String protocol;
    /**
     * Non-null whenever the HCD string contains a ddi key, even with an empty value, which turns
     * isDialOutMode off in onResume.
     */
    private String ddi;
    private String proxy;
    private String serverAddr;
    private String token;
    private String helpURL;
    private String version;
    private String os;
    private String attendeeID;
    /**
     * True when the Role query parameter is odd, e.g. Role=3 gives 3 % 2 = 1 and true, while
     * Role=2 gives false.
     */
    private boolean isModerator;
    /**
     * Starts true and only onResume sets it false; it is logged but not put in the service bundle.
     */
    private boolean isDialOutMode = true;

    /**
     * Connections to the Services
     */
    WBXVoipServiceConnection mServiceVoipConnection = new WBXVoipServiceConnection();
    /**
     * Non-null exactly while bBoundToService is true; both are set in onServiceConnected and
     * cleared in onServiceDisconnected and onDestroy.
     */
    WBXVoipService mServiceInstance = null;
    Boolean bBoundToService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save instance parameters
        id_2 = hashCode() + "";

        // Init the layout
        try {
            // A failure inflating the layout or setting up the action bar is only logged; the
            // activity is not finished.
            setContentView(R.layout.wbxvoip_panel);

            // Manage the action bar
            ANWDebug.log(TAG, "onCreate - ActionBar");
            // getActionBar returns null when the theme has no action bar, in which case the up and
            // title settings are skipped.
            ActionBar actionBar = getActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                ANWDebug.log(TAG, "ActionBar is null");
            }
        } catch(Exception ex) {
            ANWDebug.log(TAG, "Failed to Create the WbxVoip Activity", ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismisses the connecting dialog that BindToAudioService may have left open; a
            // failure here is logged so unbinding still runs.
            WBXProgressDialog.getInstance.hideProgressDialog(0);
        } catch(Exception ex) {
            ANWDebug.log(TAG, "Failed to cancel Progress Dialog", ex);
        }
        try {
            // The service was bound through the application context, so it is unbound through the
            // same one; unbindService throws IllegalArgumentException when no binding is
            // registered, as when the activity never bound.
            getApplicationContext().unbindService(mServiceConnection);
        } catch(IllegalArgumentException ex) {
            ANWDebug.log(TAG, "Audio Service was not bound", ex);
        }
        // Cleared by hand because unbinding does not deliver onServiceDisconnected, so the flag
        // would otherwise stay true.
        bBoundToService = false;
        mServiceInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start the connection to the Voip Service
        mServiceVoipConnection.StartConnection(this);
        // The listener is removed again in onPause, so each resume adds it once.
        mServiceVoipConnection.setVoipServiceListener(this);

        // The static uri is the gate: with none pending the activity finishes at once, even if the
        // intent has a uri extra, and after a disconnect RefreshUI nulls it, so a later resume
        // ends here.
        if(uri == null || uri.length() == 0) {
            ANWDebug.log(TAG, "Finish in onResume");
            finish();
            return;
        }

        // Mark the Activity as launched by a WebEx cross launch
        isWebExCrossLaunched = true;
        // Becomes true only after every step of the parse block runs without throwing.
        boolean parseOK = false;

        try {
            // Parse the cross-launch uri
            Intent  intent = getIntent();
            ANWDebug.log(TAG, "onResume WebExActivity.");

            String uri_string;
            // The intent's uri extra wins over the static field.
            if (intent.hasExtra("uri")) {
                uri_string = intent.getStringExtra("uri");
            } else {
                uri_string = uri;
            }

            // Only whether the URI is present is logged, never its content.
            ANWDebug.log(TAG, "uri_string:" + (uri_string != null ? "<hidden>" : null));

            if (uri_string != null && !uri_string.isEmpty()) {

                Uri uri = Uri.parse(uri_string);
                String hcd;
                String role;
                ANWDebug.log(TAG, "uri.getQueryParameter(\"HCD\"):" + (uri.getQueryParameter("HCD") != null ? "<hidden>" : null));
                // A missing HCD parameter passes null to parseConnectionData, where
                // Pattern.matcher throws; the catch below then leaves parseOK false.
                hcd = uri.getQueryParameter("HCD");
                parseConnectionData(hcd);
                role = uri.getQueryParameter("Role");
                // Integer.parseInt throws on a missing or non-numeric Role, which also ends in the
                // catch with parseOK false.
                isModerator = (Integer.parseInt(role) % 2 != 0);
                attendeeID = uri.getQueryParameter("ID");
                // An empty value such as "ddi:;" yields "" rather than null, so it too switches
                // off dial-out mode.
                if (ddi != null) {
                    isDialOutMode = false;
                }
                try {
                    // Reads this app's versionName for the service bundle; if the lookup fails,
                    // version keeps its earlier value, which is null on the first resume.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    ANWDebug.log(TAG, "Failed to getAsync the package number", e);
                }
                os = Build.VERSION.RELEASE;
                ANWDebug.log(TAG, "token:" + (token != null ? "<hidden>" : null));
                ANWDebug.log(TAG, "proxy:" + proxy);
                ANWDebug.log(TAG, "server:" + serverAddr);
                ANWDebug.log(TAG, "protocol:" + protocol);
                ANWDebug.log(TAG, "ddi:" + ddi);
                ANWDebug.log(TAG, "helpURL:" + helpURL);
                ANWDebug.log(TAG, "isModerator:" + isModerator);
                ANWDebug.log(TAG, "isDialOutMode:" + isDialOutMode);
                ANWDebug.log(TAG, "attendeeID:" + attendeeID);
                ANWDebug.log(TAG, "version:" + version);
                ANWDebug.log(TAG, "os:" + os);
                parseOK = true;
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, "Failed to parse the WebEx uri", ex);
        }

        // On success the service is bound only if no call is already up; on failure the toast
        // shows only when no call is connected, and the activity stays open in both cases.
        if (parseOK == true) {
            if (!IsVoipConnected()) {
                ANWDebug.log(TAG, "Bind to Audio Service...", ANWDebug.eSeverityType.INFO);
                BindToAudioService();
            }
        } else {
            // Report the failed cross launch
            if (!IsVoipConnected()) {
                Toast toast = Toast.makeText(this, R.string.wbx_crosslaunch_failed, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState );

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop the connection to the Voip Service
        mServiceVoipConnection.removeVoipServiceListener(this);
        // Removes the listener before stopping the connection, reversing the order used in
        // onResume.
        mServiceVoipConnection.StopConnection(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Intent intent = getIntent();
        // Only logged, prefixed with id_2 to tell instances apart.
        String intentUri = intent.getDataString();
        ANWDebug.log("Sam", id_2 + "WBXVoipActivity.onRestart(intentUri=" + intentUri + ")");
    }

    @Override
    public void onBackPressed() {
        // Back is answered by returning to WebEx with the call state instead of calling super;
        // backToWebEx finishes the activity.
        if (IsVoipConnected()) {
            backToWebEx(true);
        } else {
            backToWebEx(false);
        }
    }

    /** Go back to WebEx */
    private void backToWebEx(boolean isConnected)
    {
        ANWDebug.log("KT", "BackToWebEx(" + (isConnected ? 1 : 0) + ")");
        // Result is 1 when a call is connected and 0 otherwise, e.g. a back press during a live
        // call sends result=1.
        Uri backToWebEx = Uri.parse("wbx://voipcb?result=" + (isConnected ? 1 : 0));
        startActivity(new Intent(Intent.ACTION_VIEW, backToWebEx));
        // The activity leaves the stack after launching WebEx; the service binding is released in
        // onDestroy.
        finish();
    }

    /**********************************************************************
     * Others
     ***********************************************************************/

    /** Bind the activity to the Audio Service */
    public void BindToAudioService()
    {
        // The flag stops a second bind and a second progress dialog while already bound.
        if (bBoundToService == false)
        {
            // The connecting dialog is hidden when the call connects, when binding finds a call
            // already up, or in onDestroy; its cancel listener does nothing, so cancelling leaves
            // the bind going.
            WBXProgressDialog.getInstance.showProgressDialog(this,
                    getResources().getString(R.string.login_connecting), 0,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
            ANWDebug.log(TAG, "Bind to Audio Service...", ANWDebug.eSeverityType.INFO);
            Intent intent = new Intent(getApplicationContext(), WBXVoipService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // mServiceConnection.
            getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Callback implementation where to handle the Audio Service binding
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Delivered when the service's process goes away; clearing both keeps IsVoipConnected
            // from using a stale instance.
            bBoundToService = false;
            mServiceInstance = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds for binders from WBXVoipService, the one service this connection is
            // bound to.
            WBXVoipService.WBXVoipBinder binder = (WBXVoipService.WBXVoipBinder) service;
            mServiceInstance = binder.getService();
            bBoundToService = true;
            ANWDebug.log(TAG, "Audio Service bound...", ANWDebug.eSeverityType.INFO);

            // A fresh bind starts the call, while a bind that finds a call already running only
            // restores the call button, the speaker button and the dialog state.
            if (!IsVoipConnected()) {
                // Start the audio call
                StartAudioCall();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the Call Button state
                        ImageButton imgButtonCall = (ImageButton) findViewById(R.id.imageViewKeypadCall);
                        imgButtonCall.setSelected(true);
                        imgButtonCall.setImageResource(R.drawable.ic_call_end);

                        // Update the Ear Speaker Button
                        Boolean bEarSpeaker = mServiceInstance.GetEarSpeakerState();
                        // Passes the negated ear-speaker state, as RefreshUI does.
                        setSpeakerImage(!bEarSpeaker);
                        WBXProgressDialog.getInstance.hideProgressDialog(0);
                    }
                });
            }
        }
    };

    /** Start the Voip call */
    private void StartAudioCall()
    {
        // Needed because mServiceInstance is null until onServiceConnected.
        if (bBoundToService == false) {
            // If not bound to the Service, then Do nothing
            return;
        }
        try {
            ANWDebug.log(TAG, "Start Audio Call.", ANWDebug.eSeverityType.INFO);
            if (!IsVoipConnected()) {
                // Copies the fields parsed in onResume under fixed keys; isMod carries the Role
                // parity, and ddi and helpURL are not passed.
                Bundle bundle = new Bundle();
                bundle.putString("protocol", protocol);
                bundle.putString("serverAddr", serverAddr);
                bundle.putString("token", token);
                bundle.putString("proxy", proxy);
                bundle.putString("attendeeID", attendeeID);
                bundle.putString("version", version);
                bundle.putString("os", os);
                bundle.putBoolean("isMod", isModerator);
                // Resets the speaker button to unselected on phones before the call starts.
                setSpeakerImage(false);
                mServiceInstance.Start(bundle);
            }
        } catch(Exception ex) {
            ANWDebug.log(TAG, "Failed to start the audio call", ex);
        }
    }

    private void StopAudioCall()
    {
        if (bBoundToService == false) {
            // If not bound to the Service, then Do nothing
            return;
        }

        try {
            ANWDebug.log(TAG, "Stop Audio Call.", ANWDebug.eSeverityType.INFO);

            // With no live call the service is not asked to stop; onStopCall(null) is called
            // directly, which posts the DISCONNECTED refresh and so sends result 0 back to WebEx.
            if(mServiceInstance.IsVoipConnected()) {
                mServiceInstance.StopCall();
            } else {
                // Just back to the WebEx Activity
                onStopCall(null);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, "Failed to stop the audio call", ex);
        }
    }

    private void parseConnectionData(String hcd)
    {
        // Each key matches case-insensitively and its value is taken lazily up to the next
        // semicolon or the end, e.g. "tok:abc;server:s1" gives token "abc", serverAddr "s1" and
        // null for the four absent keys.
        token = parseParameter(hcd, "tok\\:(.*?)(?:;|$)");
        proxy = parseParameter(hcd, "proxy\\:(.*?)(?:;|$)");
        serverAddr = parseParameter(hcd, "server\\:(.*?)(?:;|$)");
        protocol = parseParameter(hcd, "protocol\\:(.*?)(?:;|$)");
        ddi = parseParameter(hcd, "ddi\\:(.*?)(?:;|$)");
        helpURL = parseParameter(hcd, "helpuri\\:(.*?)(?:;|$)");
    }

    private String parseParameter(String hcdStr, String pattern)
    {
        Pattern pt = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = pt.matcher(hcdStr);
        // group(1) is the value capture and only the first occurrence of a key is used; a key that
        // does not occur returns null.
        if (m.find() && m.groupCount() > 0)
        {
            return m.group(1);
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both the back item and the action bar's up arrow report the current call state to WebEx.
        if (id == R.id.action_backToWebEx || id == android.R.id.home)
        {
            if (IsVoipConnected()) {
                backToWebEx(true);
            } else {
                backToWebEx(false);
            }
        }
        else if(id == R.id.top_bar_item_disconnect) {
            // Decides whether StopAudioCall will go back to WebEx itself: bound with no call, it
            // calls onStopCall, which returns with result 0, so calling backToWebEx here too would
            // launch WebEx twice. Unbound, StopAudioCall returns at once, and with a live call it
            // only asks StopCall, so in both cases this method goes back immediately.
            boolean returnsOnStop = bBoundToService && !IsVoipConnected();
            StopAudioCall();
            if (!returnsOnStop) {
                backToWebEx(false);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false before onServiceConnected and after unbinding, so mServiceInstance is
     * dereferenced only while bound.
     */
    public Boolean IsVoipConnected() {
        if (!bBoundToService) {
            return false;
        } else {
            return  mServiceInstance.IsVoipConnected();
        }
    }

    /** Handle a tap on the keypad */
    public void onClickKeyPad(View v)
    {
        try {
            // Get the key pressed
            String keyPadTap = "";
            // Digits, * and # map to one DTMF character and the CS key sends the two-character
            // "*0"; speaker and call keys leave the string empty so nothing is sent.
            int viewId = v.getId();
            if (viewId == R.id.imageViewKeypad0) {
                keyPadTap = "0";
            } else if (viewId == R.id.imageViewKeypad1) {
                keyPadTap = "1";
            } else if (viewId == R.id.imageViewKeypad2) {
                keyPadTap = "2";
            } else if (viewId == R.id.imageViewKeypad3) {
                keyPadTap = "3";
            } else if (viewId == R.id.imageViewKeypad4) {
                keyPadTap = "4";
            } else if (viewId == R.id.imageViewKeypad5) {
                keyPadTap = "5";
            } else if (viewId == R.id.imageViewKeypad6) {
                keyPadTap = "6";
            } else if (viewId == R.id.imageViewKeypad7) {
                keyPadTap = "7";
            } else if (viewId == R.id.imageViewKeypad8) {
                keyPadTap = "8";
            } else if (viewId == R.id.imageViewKeypad9) {
                keyPadTap = "9";
            } else if (viewId == R.id.imageViewKeypadStar) {
                keyPadTap = "*";
            } else if (viewId == R.id.imageViewKeypadHash) {
                keyPadTap = "#";
            } else if (viewId == R.id.imageViewKeypadCS) {
                keyPadTap = "*0";
            } else if (viewId == R.id.imageViewKeypadSpeaker) {
                keyPadTap = "";
                if (bBoundToService) {
                    mServiceInstance.ToggleCallOnEarSpeaker();
                }
            } else if (viewId == R.id.imageViewKeypadCall) {
                // If connected then Stop the call, otherwise Start the call
                keyPadTap = "";
                // With a live call the key stops it, otherwise BindToAudioService runs, which does
                // nothing when already bound; a new call starts only when a fresh bind reaches
                // onServiceConnected.
                if (IsVoipConnected()) {
                    StopAudioCall();
                } else {
                    BindToAudioService();
                }
            }

            // Send the DTMF
            if (!ANWUtil.isEmpty(keyPadTap)) {
                // Unmatched view ids also leave keyPadTap empty, and a tone is sent only when the
                // service is bound.
                ANWDebug.log(TAG, "Send DTMF:" + keyPadTap, ANWDebug.eSeverityType.VERBOSE);
                if (bBoundToService) {
                    mServiceInstance.SendDTMF(keyPadTap);
                }
            }
        } catch(Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    private void setSpeakerImage(boolean earSpeaker)
    {
        ANWDebug.log(TAG, "setSpeakerImage:" + earSpeaker, ANWDebug.eSeverityType.VERBOSE);
        // On tablets the speaker button is disabled and forced to selected whatever the argument;
        // on phones the argument sets selection. Callers other than StartAudioCall pass the
        // negated ear-speaker state from the service.
        if (MainService.isTablet)
        {
            findViewById(R.id.imageViewKeypadSpeaker).setEnabled(false);
            findViewById(R.id.imageViewKeypadSpeaker).setSelected(true);
        }
        else
        {
            findViewById(R.id.imageViewKeypadSpeaker).setSelected(earSpeaker);
        }
    }

    /**
     * Applies one call-state change to the call and speaker buttons on the UI thread. A null
     * state, as onSpeakerChanged passes, matches neither DISCONNECTED nor CONNECTED and so
     * refreshes only the speaker button; any exception is logged rather than thrown.
     */
    private class RefreshUI implements Runnable
    {
        /**
         * The default is always replaced by the constructor argument.
         */
        private WBXVoip.voipCallState audioState = WBXVoip.voipCallState.DISCONNECTED;
        private WBXVoipActivity activityWBX;

        public RefreshUI(WBXVoipActivity activityWBX, WBXVoip.voipCallState bConnected) {

            audioState = bConnected;
            this.activityWBX = activityWBX;

        }

        @Override
        public void run() {
            try {
                // Update the Call Button state
                ImageButton imgButtonCall = (ImageButton) findViewById(R.id.imageViewKeypadCall);

                // Ending the call clears the cross-launch flag and the static uri, so a later
                // onResume finishes at once, then returns to WebEx with result 0.
                if (audioState == WBXVoip.voipCallState.DISCONNECTED) {
                    imgButtonCall.setSelected(false);
                    imgButtonCall.setImageResource(R.drawable.ic_call);
                    isWebExCrossLaunched = false;
                    uri = null;
                    backToWebEx(false);
                } else if (audioState == WBXVoip.voipCallState.CONNECTED) {
                    // Hide the connection wait wheel
                    ANWDebug.log(TAG, "Hiding the waiting wheel");
                    // Hides the dialog shown by BindToAudioService before returning to WebEx with
                    // result 1.
                    WBXProgressDialog.getInstance.hideProgressDialog(0);
                    imgButtonCall.setSelected(true);
                    imgButtonCall.setImageResource(R.drawable.ic_call_end);

                    backToWebEx(true);
                } else {
                    // Reads the ear-speaker state from the service and passes its negation, as
                    // onServiceConnected does.
                    Boolean bEarSpeaker = activityWBX.mServiceInstance.GetEarSpeakerState();
                    setSpeakerImage(!bEarSpeaker);
                }
            } catch(Exception ex) {
                ANWDebug.log(TAG, "Failed to Refresh the UI:", ex);
            }
        }
    };

    /**********************************************************************
     * IVOIPServiceListener impl.
     ***********************************************************************/

    @Override
    public void onStartService(Bundle bundle) {
        ANWDebug.log(TAG, "WBXVoipActivity.OnStartService event received");
    }

    @Override
    public void onStopService(Bundle bundle) {
        ANWDebug.log(TAG, "WBXVoipActivity.OnStopService event received");
    }

    @Override
    public void onStartCall(Bundle bundle) {
        ANWDebug.log(TAG, "WBXVoipActivity.OnStartCall event received");

        // Events arriving while unbound are dropped; otherwise the CONNECTED refresh is posted,
        // which hides the dialog and returns result 1.
        if (!bBoundToService) {
            return;
        } else {
            // Manage the connection status
            runOnUiThread(new WBXVoipActivity.RefreshUI(this, WBXVoip.voipCallState.CONNECTED));
        }
    }

    @Override
    public void onStopCall(Bundle bundle) {
        ANWDebug.log(TAG, "WBXVoipActivity.OnStopCall event received");
        // Unlike onStartCall this runs whether bound or not, which lets StopAudioCall call it
        // directly with a null bundle.
        runOnUiThread(new WBXVoipActivity.RefreshUI(this, WBXVoip.voipCallState.DISCONNECTED));
    }

    @Override
    public void onError(Bundle bundle) {
        // The error code is only logged; call state and UI stay as they are.
        ANWDebug.log(TAG, "An error event was received from Voip Service (" + bundle.getInt("error") + ")");
    }

    @Override
    public void onSpeakerChanged(Bundle bundle) {
        // The null state selects RefreshUI's speaker-only branch.
        runOnUiThread(new WBXVoipActivity.RefreshUI(this, null));
    }

}
