/*
 * Forwards login and cancel requests from the login view to ConnectionController and reacts to
 * events from the event bus. A successful connection moves the view on, and a failed login hands
 * the event extras to the view. A CALCULATE_PERMISSIONS event that did not come from a clicked
 * link saves the credentials into the shared Settings and preferences. It then either shows a
 * rationale popup, asks for permissions, or finishes the login. registerToBusEvent must be called
 * before any of these events can arrive.
 */
package com.sydabex.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.PermissionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.Settings;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.vision.service.CalendarJobService;
import com.sydabex.vision.service.CalendarScanReceiver;

import org.greenrobot.eventbus.Subscribe;

import java.util.Arrays;

/**
 * Listen to user actions on the UI <br>
 * Retrieves data from Bus and updates the UI
 */
public class LoginPresenter implements LoginContract.Presenter {

  private final String TAG = LoginPresenter.class.getSimpleName();

  private LoginContract.View mLoginView;
  private Context mContext;

  /**
   * The presenter registers itself with the view at construction, so the view holds it from then
   * on.
   */
  LoginPresenter(Context context, @NonNull LoginContract.View loginView) {
    mContext = context;
    mLoginView = loginView;
    mLoginView.setPresenter(this);
  }

  @Override
  public void registerToBusEvent() {
    MainServiceController.getInstance().registerToEventBus(this);
  }

  @Override
  public void start() {
    Log.d(TAG, "Start called");
  }

  /**
   * Start the connection to the server through the Controller
   *
   * @param confRef
   * @param modPin
   * @param partPin
   * @param userName
   * @param saveSettings
   * @param settingsToLogin
   * @param moderator
   * @param clickedOnLink
   */
  @Override
  public void loginAttempt(String confRef,
                           String modPin,
                           String partPin,
                           String userName,
                           boolean saveSettings,
                           boolean settingsToLogin,
                           boolean moderator,
                           boolean clickedOnLink) {
    SharedPreferencesController controller = SharedPreferencesController.getInstance();
    // The server URL is read from preferences on every attempt, so a changed URL applies to the
    // next attempt.
    String serverUrl = controller.getServerUrl(mContext);
    ConnectionController connectionController = ConnectionController.getInstance();
    connectionController.loginAttempt(
        serverUrl, confRef, modPin, partPin, moderator, userName, saveSettings, settingsToLogin, clickedOnLink);
  }

  @Override
  public void cancelLoginInProgress(boolean cancelPending) {
    // Every call on the client's dispatcher is cancelled first, then the controller cancels its
    // own login state.
    ConnectionController.getInstance().getHttpClient(false).dispatcher().cancelAll();
    ConnectionController.getInstance().cancelLoginInProgress(cancelPending);
  }

  /**
   * Check if the permissions have been ask after the login, otherwise ask for permissions
   *
   * @param isVision
   * @param bundle
   */
  private void calculatePermissionsToLogin(boolean isVision, Bundle bundle) {
    String[] neededPermissions;
    PermissionController permissionController = PermissionController.getInstance();
    neededPermissions = permissionController.checkLoginAndSplashScreenActivityPermissions(mContext, isVision);
    boolean needsPermissions = false;

    // In vision mode only a missing camera or audio permission counts as needed, so a missing
    // calendar permission alone does not block. Otherwise any missing permission counts.
    if (isVision) {
      if (Arrays.asList(neededPermissions).contains(Manifest.permission.CAMERA)
          || Arrays.asList(neededPermissions).contains(Manifest.permission.RECORD_AUDIO)) {
        needsPermissions = true;
      }
    } else {
      if (neededPermissions.length > 0) {
        needsPermissions = true;
      }
    }

    // Branch order matters: rationale checks win over plain missing permissions. The view is cast
    // to Activity here, so it must be one. Example: vision mode with only READ_CALENDAR missing
    // and no rationale gives needsPermissions false, so the final branch runs but skips the
    // calendar setup because one permission is still listed.
    if (isVision
        && (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mLoginView, Manifest.permission.CAMERA)
        || ActivityCompat.shouldShowRequestPermissionRationale((Activity) mLoginView, Manifest.permission.RECORD_AUDIO))) {
      mLoginView.displayPermissionsPopup(neededPermissions, isVision);
    } else if (isVision
        && ActivityCompat.shouldShowRequestPermissionRationale((Activity) mLoginView, Manifest.permission.READ_CALENDAR)) {
      mLoginView.askPermissions(neededPermissions, isVision);
    } else if (!isVision
        && (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mLoginView, Manifest.permission.CAMERA)
        || ActivityCompat.shouldShowRequestPermissionRationale((Activity) mLoginView, Manifest.permission.RECORD_AUDIO)
        || ActivityCompat.shouldShowRequestPermissionRationale(
        (Activity) mLoginView, Manifest.permission.READ_CALENDAR)
        || ActivityCompat.shouldShowRequestPermissionRationale((Activity) mLoginView, Manifest.permission.READ_EXTERNAL_STORAGE))) {
      mLoginView.displayPermissionsPopup(neededPermissions, false);
    } else if (needsPermissions) {
      mLoginView.askPermissions(neededPermissions, isVision);
    } else {
      // In non-vision mode nothing in this branch moves the view on; only the
      // CONNECTION_ON_SUCCESS case calls goToNextActivity.
      if (isVision) {
        if (neededPermissions.length == 0) {
          // The calendar job is scheduled only on API 24 and above, while the receiver scan runs
          // on every version.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Create the Job to check Calendar events
            CalendarJobService.startJob(mContext);
          }
          // Create the receiver to check Calendar events
          CalendarScanReceiver.getInstance().scanCalendar(mContext);
        }
        mLoginView.goToNextActivity(isVision);
        // Once the view moves on, later events no longer reach this presenter.
        MainServiceController.getInstance().unregisterToEventBus(this);
      }
      Log.d(TAG, "XXX Broadcasting LOGIN_ON_SUCCESS");
      // LOGIN_ON_SUCCESS is posted with the event's extras whether or not vision mode is on.
      MainServiceController.getInstance().getServiceInstance()
          .postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
    }
  }

  /**
   * Receives events only while registered through registerToBusEvent.
   */
  @Subscribe
  public void onEventReceived(InternalEvent e) {

    Log.d(TAG, "onEventReceived called: " + e.getType());
    Bundle extras = e.getBundle();

    switch (e.getType()) {
      case CONNECTION_ON_SUCCESS:

        mLoginView.goToNextActivity(false);
        MainServiceController.getInstance().unregisterToEventBus(this);

        break;

      case LOGIN_FAILED:

        mLoginView.connectionFailed(extras);
        break;

      case CALCULATE_PERMISSIONS:

        // A missing key reads as false, so an absent flag means non-vision mode and a login not
        // made from a link.
        boolean isVision = extras.getBoolean("isVision");
        boolean clickedOnLink = extras.getBoolean("clickedOnLink");

        // Logins from a link skip both credential saving and the permission check.
        if (!clickedOnLink) {
          // This is the same bundle as extras; its keys fill the shared Settings object in place.
          Bundle bundle = e.getBundle();
          Settings settings = SettingsController.getInstance().settings;

          settings.confRef = bundle.getString("confRef");
          settings.modPIN = bundle.getString("modPin");
          settings.moderator = bundle.getBoolean("moderator");
          settings.userName = bundle.getString("name");
          settings.partPIN = bundle.getString("partPin");
          settings.saveSettings = bundle.getBoolean("saveSettings");

          // The credentials are stored along with the saveSettings flag taken from the bundle.
          SharedPreferencesController.getInstance().updateCredentials(
              mContext, settings.confRef, settings.modPIN, settings.partPIN, settings.userName, settings.saveSettings);

          // Runs after the settings update, so later steps see the new credentials.
          calculatePermissionsToLogin(isVision, extras);
        }
        break;
    }
  }
}
