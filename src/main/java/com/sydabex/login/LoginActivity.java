/*
 * Shows the sign-in screen: an image carousel sits behind a panel where a participant form and a
 * moderator form slide into view. The forms are filled from stored preferences, launch extras and
 * settings, checked, and each login attempt is handed to a LoginContract presenter. The presenter
 * answers through the LoginContract.View methods at the end (next screen, errors, permission
 * prompts), and connection events arrive through the service listener registered in onCreate.
 * mConnectingBt and mCancelling together gate logins, cancels and the back key. Popups requested
 * while the activity is paused are kept in flags and replayed by onResume. Carousel bitmaps are
 * released in onPause and rebuilt in onResume: the visible one on the main thread, the rest by
 * LoadImageTask.
 */
package com.sydabex.login;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.activities.DispatcherActivity;
import com.sydabex.activities.SplashScreenActivity;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.activities.components.AutoCompleteTextViewWithKeyboardHandler;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.components.EditTextWithKeyboardHandler;
import com.sydabex.common.components.IEditTextListener;
import com.sydabex.common.components.SmoothCheckBoxWithText;
import com.sydabex.common.components.carouselview.CarouselView;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.service.eventListeners.IConnectionListener;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.settings.SettingsActivity;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.service.CalendarJobService;
import com.sydabex.vision.service.CalendarScanReceiver;
import com.sydabex.webex.activities.WBXVoipActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements four roles: IEditTextListener for field enter and leave, IConnectionListener for
 * service connection events, OnClickListener for the four buttons wired in onCreate, and the
 * LoginContract.View that the presenter calls back.
 */
public class LoginActivity extends FragmentActivityBase implements IEditTextListener,
        IConnectionListener, View.OnClickListener, LoginContract.View {

    private static final String TAG = "LoginActivity";

    /**
     * Panel width in pixels above which the side margins become a percentage of the width; at or
     * below it the margin is the plain value of MARGIN_SIZE_IN_PERCENT.
     */
    public static final int MIN_WIDTH_BEFORE_MARGINS = 900;
    public static final int MARGIN_SIZE_IN_PERCENT = 10;
    /**
     * Duration in milliseconds shared by the backdrop colour change, the scroll and the caption
     * fade when a tab opens or closes.
     */
    public final static int TAB_ANIM_DURATION = 1100;
    /**
     * Alpha, out of 255, that the backdrop colour reaches when a tab is open; closing animates it
     * back to 0.
     */
    public final static int ALPHA_LOGIN_PANEL = 180;
    /**
     * Created in onCreate and set to null in onDestroy after it is taken off the event bus;
     * setPresenter replaces it and calls start.
     */
    private LoginContract.Presenter mPresenter;

    // UI controls
    private ImageView[] mImageResourceCollection;
    /**
     * Caption views of the carousel pages, indexed like mCarouselImages; cleanCarousel sets this
     * to null, so updateTextAlpha checks it before use.
     */
    private View[] mlabelTextViewCollection;
    private View mLoginSpace;
    private Button mPartBt;
    private Button mModBt;
    private View mLoginIam;
    private ScrollView mLoginScrollView;
    private View mViewtabContent;
    private ViewFlipper mFlipper;
    private View mLoginHeader;

    //Animation
    private Animation mAnim_in_right;
    private Animation mAnim_out_right;
    private Animation mAnim_in_left;
    private Animation mAnim_out_left;

    //others
    private Tab mTabOpened;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * Labels the two login buttons had when inflated; they are put back whenever a connecting or
     * cancelled button is reset.
     */
    private CharSequence mPartBtInitText;
    private CharSequence mModBtInitText;
    /**
     * Panel height from the latest layout pass, without the keyboard adjustment; onEditTextLeave
     * uses it to restore the flipper.
     */
    private int mFlipperHeight;

    private AppMessageDialogFragment mWaitModeratorDialog = null;
    /**
     * Button of the login in progress, or null when none. While it is set, new logins and back
     * presses are ignored, and a second tap on the same button cancels.
     */
    private Button mConnectingBt = null;
    private View mFocusedField = null;
    /**
     * True during the one-second cancel delay; blocks another login, another cancel and the back
     * key.
     */
    private boolean mCancelling = false;

    private CarouselView customCarouselView;
    private List<View> mCarouselPages;
    /**
     * Decoded bitmap for each carousel page. Both the main thread and LoadImageTask's background
     * loop write it, and recycleImagesOfCarousel releases it.
     */
    private ImageController.BitmapWithKey[] mBitmapsWithKeyCollection;
    private LoadImageTask mLoadImageTask = null;
    /**
     * Set in onPause and cleared in onResume. While true, connection popups are deferred through
     * the three mShow flags below and replayed on resume.
     */
    private boolean mPaused = false;
    private boolean mShowWaitForModeratorPopup = false;
    private boolean mShowConnectionFailedPopup = false;
    private boolean mShowConnectionErrorPopup = false;
    /**
     * While true, onChangeTab neither closes nor switches the open tab. It is set when an auto
     * login ends in the wait-for-moderator popup, and cleared when that popup is cancelled or the
     * activity is destroyed.
     */
    private boolean mKeepPartFormOpen = false;
    private String mErrorMessage = "";
    /**
     * Keeps a second permission-denied dialog from being stacked while one is showing.
     */
    private boolean _permissionDeniedDialogOpened = false;

    /**
     * Drawables in page order. Index i pairs with caption i in initCarousel, and the current index
     * also picks the lobby background passed in goToNextActivity.
     */
    final int[] mCarouselImages = new int[]{
            R.drawable.login_image_1,
            R.drawable.login_image_2,
            R.drawable.login_image_3,
            R.drawable.login_image_4,
            R.drawable.login_image_5
    };

    /**
     * Set only by askPermissions; onRequestPermissionsResult acts on a result only while it is
     * true, and clears it first.
     */
    private boolean isWaitingForPermission;
    /**
     * Chooses the branch onRequestPermissionsResult follows: vision needs camera and audio, the
     * other flow needs every non-calendar permission.
     */
    private boolean loginSuccessfulForVision;

    /**
     * Builds the screen in a fixed order: presenter, carousel, view lookups, listeners, size
     * callbacks, then form data. The form data step needs mViewtabContent and mPartBt set, because
     * it may open the participant tab after layout. Any exception is logged and the activity goes
     * on with whatever was set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            // Instantiate presenter
            mPresenter = new LoginPresenter(getApplicationContext(), this);

            //Initialize UI controls
            initCarousel();

            mViewtabContent = findViewById(R.id.logintab_layout);

            mLoginSpace = findViewById(R.id.login_space);
            mLoginIam = findViewById(R.id.login_iam);
            mLoginScrollView = findViewById(R.id.login_scrollview);

            mFlipper = findViewById(R.id.tabcontent);
            mLoginHeader = findViewById(R.id.login_header);

            TextView tv1 = findViewById(R.id.login_mod_bt);
            mModBtInitText = tv1.getText();
            tv1 = findViewById(R.id.login_part_bt);
            mPartBtInitText = tv1.getText();

            // Initialize listeners
            findViewById(R.id.login_mod_bt).setOnClickListener(this);
            findViewById(R.id.login_part_bt).setOnClickListener(this);

            // The slide animations are loaded once; onChangeTab picks a pair for each direction.
            mAnim_in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            mAnim_in_right = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            mAnim_out_left = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            mAnim_out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

            // The flipper does not cycle by itself; it changes only through setDisplayedChild and
            // showNext in onChangeTab.
            mFlipper.setAutoStart(false);

            // Returning true consumes every touch, so the scroll view is never scrolled by hand;
            // only the open/close animation and onEditTextLeave move it. Touches reach the
            // carousel only while no tab is open.
            mLoginScrollView.setOnTouchListener((v, event) -> {
                if (mTabOpened == Tab.NONE) customCarouselView.onTouchEvent(event);
                return true;
            });

            mPartBt = findViewById(R.id.participant_bt);
            mPartBt.setOnClickListener(this);
            // Each tab button shows a bold title above a smaller subtitle, built by
            // create2LinesButton.
            create2LinesButton(mPartBt, getString(R.string.common_login_participant_button), getString(R.string.common_login_participant_button_subtitle));

            mModBt = findViewById(R.id.moderator_bt);
            mModBt.setOnClickListener(this);
            create2LinesButton(mModBt, getString(R.string.common_login_moderator_button), getString(R.string.common_login_moderator_button_subtitle));

            // Starts with no form shown; onResume and onSaveInstanceState rely on this field never
            // being null.
            mTabOpened = Tab.NONE;

            // Runs once the panel has a width. Example: a width of 1200 is above 900, giving 1200
            // * 10 / 100 = 120 pixels on each side; a width of 800 gets the constant 10 as its
            // margin.
            ViewObserverHelper.execute(mViewtabContent, new ViewObserverHelper.ViewObserverCallback() {

                @Override
                public void execute() {
                    int width = mViewtabContent.getWidth();
                    int margin;
                    if (width > MIN_WIDTH_BEFORE_MARGINS) {
                        margin = width * MARGIN_SIZE_IN_PERCENT / 100;
                    } else {
                        margin = MARGIN_SIZE_IN_PERCENT;
                    }
                    ((ViewGroup.MarginLayoutParams) mViewtabContent.getLayoutParams()).leftMargin = margin;
                    ((ViewGroup.MarginLayoutParams) mViewtabContent.getLayoutParams()).rightMargin = margin;
                }
            });

            // This hidden view is passed to the handler of all five fields together with the
            // activity, and each field reports enter and leave to onEditTextEnter and
            // onEditTextLeave.
            View hiddenFocus = findViewById(R.id.login_hiddenFocus);

            EditTextWithKeyboardHandler etpn = findViewById(R.id.partNameTb); //With handlers
            etpn.setEditTextListener(this, hiddenFocus, this);

            EditTextWithKeyboardHandler etpc = (EditTextWithKeyboardHandler) findViewById(R.id.partLoginTb);
            etpc.setEditTextListener(this, hiddenFocus, this);

            TextView privacyPolicyPart = findViewById(R.id.privacy_policy_textview_part);
            // The GDPR link string is parsed as HTML, and LinkMovementMethod makes its anchors
            // tappable; the moderator form below gets the same setup.
            privacyPolicyPart.setText(Html.fromHtml(getResources().getString(R.string.common_gdpr_link)));
            privacyPolicyPart.setMovementMethod(LinkMovementMethod.getInstance());

            TextView privacyPolicyMod = findViewById(R.id.privacy_policy_textview_mod);
            privacyPolicyMod.setText(Html.fromHtml(getResources().getString(R.string.common_gdpr_link)));
            privacyPolicyMod.setMovementMethod(LinkMovementMethod.getInstance());

            EditTextWithKeyboardHandler etp = findViewById(R.id.partPasswordTb);
            etp.setEditTextListener(this, hiddenFocus, this);
            // The keyboard's Done key on the last participant field submits the form, as the login
            // button does.
            etp.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginParticipant();
                    return true;
                }
                return false;
            });

            AutoCompleteTextViewWithKeyboardHandler atv = (AutoCompleteTextViewWithKeyboardHandler) findViewById(R.id.modLoginTb);
            atv.setEditTextListener(this, hiddenFocus, this);

            etp = findViewById(R.id.modPasswordTb);
            etp.setEditTextListener(this, hiddenFocus, this);
            // Done on the moderator password field submits the moderator form.
            etp.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginModerator();
                    return true;
                }
                return false;
            });

            final View mainView = findViewById(R.id.login_base);
            // Recomputes panel heights on every layout pass. The space below the buttons gets the
            // parent height minus the participant button, mLoginIam and a 3 dp gap. While a field
            // is being edited and the visible frame is shorter than the root view, the flipper
            // takes the visible height instead. For instance, a 1900 px root with a 1100 px
            // visible frame gives an 1100 px flipper.
            mGlobalLayoutListener = () -> {

                int screenHeight = mainView.getHeight();
                // r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                mainView.getWindowVisibleDisplayFrame(r);
                int height = r.bottom - r.top;
                int parentHeight = ((View) mViewtabContent.getParent()).getHeight();
                int gap = CompatUtils.dp2px(mViewtabContent.getContext(), 3);
                parentHeight = parentHeight - (mPartBt.getHeight() + mLoginIam.getHeight() + gap);
                int flipperHeight = parentHeight;
                if (isInEditMode()) //adjust to the height excluding keyboard
                {
                    if ((screenHeight - height) > 0) //part of the window is hidden, probably by a keyboard
                    {
                        flipperHeight = height;
                    }
                }
                // A new layout is asked for only when a height changes: each layout calls this
                // listener again, so asking every time would lay the screen out without end.
                if (mFlipper.getLayoutParams().height != flipperHeight || mLoginSpace.getLayoutParams().height != parentHeight) {
                    mFlipper.getLayoutParams().height = flipperHeight;
                    mLoginSpace.getLayoutParams().height = parentHeight;
                    mLoginSpace.requestLayout();
                }
                // Stored without the keyboard adjustment, so onEditTextLeave can restore the full
                // height.
                mFlipperHeight = parentHeight;
            };
            mainView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

            // Runs after the layout listener is attached. When launch extras are present,
            // InitializeLoginData queues onChangeTab for after layout.
            InitializeLoginData();

            MainServiceController.getInstance().addServiceListener(this);

            // A long press on mLoginIam opens the same menu as the options menu, handled by
            // onContextItemSelected.
            registerForContextMenu(mLoginIam);

            // Puts the audio of both dial controllers in their no-call mode while the login screen
            // is shown.
            ANWDialController.getInstance().setAudioMode(this, ANWDialController.eAudioMode.NO_CALL);
            VisionDialController.getInstance().setAudioMode(this, VisionDialController.eAudioMode.NO_CALL);

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Launch extras can ask for a result to be shown at once. Both the connectionFailed
            // and connectionError flags lead to connectionFailed with these extras as its data, so
            // a cancelledLogin value of true among them suppresses the popup.
            if (extras != null) {

                if (extras.containsKey("waitForModerator")) {
                    if (extras.getBoolean("waitForModerator")) {
                        extras.remove("waitForModerator");
                        displayWaitForModeratorPopup();
                    }
                }
                if (extras.containsKey("connectionFailed")) {
                    if (extras.getBoolean("connectionFailed")) {
                        extras.remove("connectionFailed");
                        connectionFailed(extras);
                    }
                }
                if (extras.containsKey("connectionError")) {
                    if (extras.getBoolean("connectionError")) {
                        extras.remove("connectionError");
                        connectionFailed(extras);
                    }
                }
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Request code that ties the requestPermissions call in askPermissions to the result handled
     * below.
     */
    private static final int LOGIN_PERMISSION_REQUEST_CODE = 103;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult called");
        switch (requestCode) {
            case LOGIN_PERMISSION_REQUEST_CODE: {

                boolean isCalendarSyncAllowed = false;
                boolean isAVPermissionDenied = false;
                boolean allPermissionsGranted = true;

                for (int i = 0; i < permissions.length; i++) {
                    if ((permissions[i].equals(Manifest.permission.RECORD_AUDIO)
                            || permissions[i].equals(Manifest.permission.CAMERA))
                            && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAVPermissionDenied = true;
                    }
                    if (permissions[i].equals(Manifest.permission.READ_CALENDAR)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            isCalendarSyncAllowed = true;
                        }
                    }
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && !permissions[i].equals(Manifest.permission.READ_CALENDAR)) {

                        //whatever other than calendar permission requested was denied, return fail
                        allPermissionsGranted = false;
                    }
                }

                // A result counts only for a request made through askPermissions. The flag is
                // cleared before acting, so a repeated result is ignored.
                if (isWaitingForPermission) {
                    isWaitingForPermission = false;
                    if (isCalendarSyncAllowed) {
                        // The job is scheduled only on Android N and later; the one-off calendar
                        // scan runs on every version.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            CalendarJobService.startJob(getApplicationContext());
                        }
                        CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
                    }
                    // On vision, a camera or microphone denial disconnects, restores the login
                    // button and shows the denied dialog; otherwise the next screen opens
                    // directly.
                    if (loginSuccessfulForVision) {
                        if (isAVPermissionDenied) {
                            ConnectionController.getInstance().disconnect(false, true);
                            resetConnectionButton();
                            openPermissionDeniedDialog();
                        } else {
                            goToNextActivity(true);
                        }
                    } else {
                        //anywhere
                        if (allPermissionsGranted) {
                            // This path posts LOGIN_ON_SUCCESS and marks the connection as
                            // connected. The main screen opens on CONNECTION_ON_SUCCESS, as
                            // without the prompt. The vision path relies on goToNextActivity alone.
                            Log.d(TAG, "XXX Broadcasting LOGIN_ON_SUCCESS");
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isVision", false);
                            MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
                            ConnectionController.getInstance().setIsConnected(true);
                        } else {
                            // Any denied non-calendar permission ends the session the same way as
                            // the vision denial.
                            ConnectionController.getInstance().disconnect(false, true);
                            resetConnectionButton();
                            openPermissionDeniedDialog();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (mLoadImageTask != null) {
                mLoadImageTask.cancel(true);
                mLoadImageTask = null;
            }
            cleanCarousel();

            mKeepPartFormOpen = false;

            if (mGlobalLayoutListener != null) {
                final View mainView = findViewById(R.id.login_base);
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                mGlobalLayoutListener = null;
            }

            MainServiceController.getInstance().removeServiceListener(this);

            if (mPresenter != null) {
                MainServiceController.getInstance().unregisterToEventBus(mPresenter);
                mPresenter = null;
            }

            super.onDestroy();

        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    protected void onPause() {
        try {
            mPaused = true;
            recycleImagesOfCarousel();
            View focusedView = this.getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }

            super.onPause();

            if (mTabOpened == Tab.NONE) {
                customCarouselView.pauseCarousel();
            }

            ANWDebug.log("DevTrace", "ANWLogin.onPause(" + WBXVoipActivity.isWebExCrossLaunched + ", " + DispatcherActivity.uri + ")");

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            ANWDebug.log(TAG, "onResume called");
            super.onResume();

            mPaused = false;
            if (mPresenter != null) {
                mPresenter.registerToBusEvent();
            }

            ConnectionController.getInstance().gotKicked(false);

            initImagesOfCarousel();

            ANWDebug.log("DevTrace", "ANWLogin.onResume(" + WBXVoipActivity.isWebExCrossLaunched + ", " + DispatcherActivity.uri + ")");

            // While a WebEx cross launch is pending and DispatcherActivity holds a URI, the VoIP
            // screen is reopened with that URI each time this screen resumes.
            if(WBXVoipActivity.isWebExCrossLaunched && DispatcherActivity.uri != null) {
                ANWDebug.log(TAG, "crossLaunch from the Login resume.");
                startActivity(new Intent(this, WBXVoipActivity.class)
                        .putExtra("uri", DispatcherActivity.uri));
            }

            // Both login buttons return to their first label, clickable and not animating;
            // mConnectingBt itself is not cleared here.
            TextView tv1 = findViewById(R.id.login_part_bt);
            initButton((Button) tv1, mPartBtInitText);
            tv1 = findViewById(R.id.login_mod_bt);
            initButton((Button) tv1, mModBtInitText);
            onResumeEditText();

            // The wait flag stays true after the dialog appears, so resuming shows it again, and
            // displayWaitForModeratorPopup creates no second dialog while mWaitModeratorDialog is
            // set. Without the flag, any leftover dialog is hidden and dropped.
            if (mShowWaitForModeratorPopup) {
                displayWaitForModeratorPopup();
            } else if (mWaitModeratorDialog != null) {
                mWaitModeratorDialog.hide();
                mWaitModeratorDialog = null;
            }

            // Replays a failure or error popup deferred while paused; mErrorMessage holds the
            // deferred error text.
            if (mShowConnectionFailedPopup) connectionFailed(null);
            if (mShowConnectionErrorPopup) connectionError(mErrorMessage);

            // With no tab open, closeOpenedTab resets the backdrop, the button selection and the
            // keyboard, and restarts the carousel.
            if (mTabOpened == Tab.NONE) {
                closeOpenedTab();
                customCarouselView.playCarousel();
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    //<editor-fold desc="Carousel">

    private void initCarousel() {

        String[] carouselCaptions = new String[]{
                getString(R.string.common_login_sentence1),
                getString(R.string.common_login_sentence2),
                getString(R.string.common_login_sentence3),
                getString(R.string.common_login_sentence4),
                getString(R.string.common_login_sentence5)
        };

        mCarouselPages = new ArrayList<>();
        mlabelTextViewCollection = new View[mCarouselImages.length];
        mImageResourceCollection = new ImageView[mCarouselImages.length];
        mBitmapsWithKeyCollection = new ImageController.BitmapWithKey[mCarouselImages.length];

        for (int i = 0; i < mCarouselImages.length; i++) {
            View pagerView = getLayoutInflater().inflate(R.layout.activity_login_carousel_view, null);
            TextView textView = (TextView) pagerView.findViewById(R.id.common_activity_login_carousel_text);
            ImageView imageView = (ImageView) pagerView.findViewById(R.id.common_activity_login_carousel_view);
            textView.setText(carouselCaptions[i]);
            mlabelTextViewCollection[i] = textView;
            mImageResourceCollection[i] = imageView;
            mCarouselPages.add(pagerView);
            // -1 is MATCH_PARENT, for both width and height.
            pagerView.setLayoutParams(new ViewGroup.MarginLayoutParams(-1, -1));
        }

        customCarouselView = (CarouselView) findViewById(R.id.common_activity_login_carousel);
        customCarouselView.setViewListener((position) -> {
            try {
                return mCarouselPages.get(position);
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
                return null;
            }
        });
        customCarouselView.setPageCount(mCarouselImages.length);
    }

    private void recycleImagesOfCarousel() {
        // Clears each ImageView before its bitmap is recycled, so no view keeps drawing a recycled
        // bitmap, and nulls the slot so onProgressUpdate skips it. Slots that are still null, such
        // as pages not yet loaded, are passed to recycleBitmap as null.
        for (int i = 0; i < mImageResourceCollection.length; i++) {
            mImageResourceCollection[i].setImageResource(0);
            ImageController.getInstance().recycleBitmap(mBitmapsWithKeyCollection[i], "mBitmapsWithKeyCollection");
            mBitmapsWithKeyCollection[i] = null;
        }
    }

    /**
     * Starts background decoding of the other pages, then decodes the current page on the main
     * thread so the visible image appears without waiting. Example: with page 2 showing, page 2 is
     * decoded here and LoadImageTask loads pages 0, 1, 3 and 4.
     */
    private void initImagesOfCarousel() {

        mLoadImageTask = new LoadImageTask();
        mLoadImageTask.execute();

        ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().createBitmapFromResources(this, getResources(),
                mCarouselImages[customCarouselView.getCurrentItem()],
                "LoginActivityCarousel");
        mBitmapsWithKeyCollection[customCarouselView.getCurrentItem()] = bitmapWithKey;
        mImageResourceCollection[customCarouselView.getCurrentItem()].setImageBitmap(
                mBitmapsWithKeyCollection[customCarouselView.getCurrentItem()].bitmap);

        ANWDebug.log(TAG, "Update Image " + customCarouselView.getCurrentItem() + " in main thread");
    }

    /**
     * onPreExecute runs on the main thread and captures the resources and the current page.
     * doInBackground decodes every other page off the main thread and reports each index.
     * onProgressUpdate, back on the main thread, puts the bitmap into its ImageView if the arrays
     * and the bitmap still exist.
     */
    private class LoadImageTask extends AsyncTask<Void, Integer, Void> {

        private int mCurrentItem;
        private Resources mResources;

        @Override
        protected void onPreExecute() {
            mResources = getResources();
            mCurrentItem = customCarouselView.getCurrentItem();
            ANWDebug.log(TAG, "Skipping Image " + mCurrentItem + " in background");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stops at once if cleanCarousel has already released the view array.
            if (mImageResourceCollection == null) return null;

            // cleanCarousel may null mImageResourceCollection meanwhile, so the loop runs over the
            // final page list and stops once onDestroy cancels the task.
            for (int i = 0; i < mCarouselImages.length && !isCancelled(); i++) {
                // initImagesOfCarousel decodes the current page on the main thread.
                if (i == mCurrentItem) continue;

                ImageController.BitmapWithKey bitmapWithKey =
                        ImageController.getInstance().createBitmapFromResources(getApplicationContext(), mResources,
                        mCarouselImages[i],
                        "LoginActivityCarousel");
                mBitmapsWithKeyCollection[i] = bitmapWithKey;
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // After an index was published, cleanCarousel may have released the arrays, or onPause
            // may have recycled the slot, so both are checked.
            if (mImageResourceCollection != null) {
                ANWDebug.log(TAG, "Update Image " + values[0] + " in background");
                ImageView imageView = mImageResourceCollection[values[0]];
                if (mBitmapsWithKeyCollection != null && mBitmapsWithKeyCollection[values[0]] != null) {
                    imageView.setImageBitmap(mBitmapsWithKeyCollection[values[0]].bitmap);
                }
            }
        }
    }

    /**
     * Recycling comes first because recycleImagesOfCarousel loops over mImageResourceCollection,
     * which is set to null just after.
     */
    private void cleanCarousel() {
        recycleImagesOfCarousel();
        for (int i = 0; i < mImageResourceCollection.length; i++) {
            mlabelTextViewCollection[i] = null;
        }
        mImageResourceCollection = null;
        mlabelTextViewCollection = null;
        customCarouselView.cleanUp();
    }

    //</editor-fold>

    private boolean isInEditMode() {
        boolean editMode = false;

        EditTextWithKeyboardHandler etpn = findViewById(R.id.partNameTb);
        EditTextWithKeyboardHandler etpc = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler etp = findViewById(R.id.partPasswordTb);

        AutoCompleteTextViewWithKeyboardHandler atv = findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler etm = findViewById(R.id.modPasswordTb);

        editMode = etpn.isInEditMode || etpc.isInEditMode || etp.isInEditMode || atv.isInEditMode || etm.isInEditMode;

        return editMode;
    }

    /**
     * Lets each field's keyboard handler restore its own state after the activity resumes.
     */
    private void onResumeEditText() {
        EditTextWithKeyboardHandler etpn = findViewById(R.id.partNameTb); //With handlers
        EditTextWithKeyboardHandler etpc = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler etp = findViewById(R.id.partPasswordTb);

        AutoCompleteTextViewWithKeyboardHandler atv = (AutoCompleteTextViewWithKeyboardHandler) findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler etm = findViewById(R.id.modPasswordTb);

        etpn.onResume();
        etpc.onResume();
        etp.onResume();

        atv.onResume();
        etm.onResume();
    }

    /**
     * Ends editing on each field still in edit mode; login calls this before handing the form to
     * the presenter.
     */
    private void leaveEditText() {
        EditTextWithKeyboardHandler etpn = findViewById(R.id.partNameTb); //With handlers
        EditTextWithKeyboardHandler etpc = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler etp = findViewById(R.id.partPasswordTb);

        AutoCompleteTextViewWithKeyboardHandler atv = (AutoCompleteTextViewWithKeyboardHandler) findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler etm = findViewById(R.id.modPasswordTb);

        if (etpn.isInEditMode) etpn.leaveEditText();
        if (etpc.isInEditMode) etpc.leaveEditText();
        if (etp.isInEditMode) etp.leaveEditText();

        if (atv.isInEditMode) atv.leaveEditText();
        if (etm.isInEditMode) etm.leaveEditText();

    }

    /**
     * Shows the error now; when paused, it stores the message and a flag for onResume instead. If
     * the splash screen still holds auto-login parameters, they are copied into this intent, the
     * form is refilled from them and the splash screen is finished. An empty message falls back to
     * the stored mErrorMessage.
     */
    private void connectionError(String errorMessage) {
        try {
            if (!mPaused) {
                lockOrientation();
                if (SplashScreenActivity.getInstance() != null) {
                    if (SplashScreenActivity.getInstance().getAutoLoginParams() != null) {
                        getIntent().putExtras(SplashScreenActivity.getInstance().getAutoLoginParams());
                        InitializeLoginData();
                        SplashScreenActivity.getInstance().finish();
                    }
                }
                if (Utils.isEmpty(errorMessage)) errorMessage = mErrorMessage;
                popupMessage(getString(R.string.login_connection_failed), errorMessage);
            } else {
                mErrorMessage = errorMessage;
                mShowConnectionErrorPopup = true;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
    }

    /**
     * Animates the background of the panel's parent between fully transparent and alpha 180 of the
     * grayPopup colour. At the same time it scrolls the login scroll view to its bottom when
     * opening or its top when closing, and fades the carousel captions, all over the same
     * duration.
     */
    protected void openTabAnimation(int duration, boolean open) {

        try {
            View view = (View) mViewtabContent.getParent();

            int fromAlpha, toAlpha;

            fromAlpha = open ? 0 : ALPHA_LOGIN_PANEL;
            toAlpha = open ? ALPHA_LOGIN_PANEL : 0;

            int baseColor = view.getContext().getResources().getColor(R.color.grayPopup);
            int fromColor = Color.argb(fromAlpha, Color.red(baseColor), Color.red(baseColor), Color.red(baseColor));
            int toColor = Color.argb(toAlpha, Color.red(baseColor), Color.red(baseColor), Color.red(baseColor));

            int toScroll = open ? mLoginScrollView.getBottom() : mLoginScrollView.getTop();

            ObjectAnimator anim = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), fromColor, toColor);
            ObjectAnimator animScroll = ObjectAnimator.ofInt(mLoginScrollView, "scrollY", toScroll);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(anim, animScroll);
            animSet.setDuration(duration);
            animSet.start();

            updateTextAlpha(open, duration);

            // The backdrop is clickable only while a form is open, so it consumes taps only then.
            view.setClickable(open);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Fades every remaining caption together: opening animates alpha down to 0.2 and closing ends
     * at 1. Returns early once cleanCarousel has dropped the array.
     */
    private void updateTextAlpha(boolean open, int duration) {
        try {
            if (mlabelTextViewCollection == null) return;

            AnimatorSet animset = new AnimatorSet();
            for (int i = 0; i < mlabelTextViewCollection.length; i++) {
                if (mlabelTextViewCollection[i] != null) {
                    animset.play(ObjectAnimator.ofFloat(mlabelTextViewCollection[i],
                            View.ALPHA, (open ? 1f : 2f), (open ? 0.2f : 1f)));
                }
            }
            animset.setDuration(duration);
            animset.start();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.participant_bt || v.getId() == R.id.moderator_bt) {
            onChangeTab(v);
        } else if (v.getId() == R.id.login_part_bt) {
            onClickLoginParticipant(v);
        } else if (v.getId() == R.id.login_mod_bt) {
            onClickLoginModerator(v);
        }
    }

    /**
     * Three cases. With no tab open, the chosen form is set in the flipper without animation (0
     * participant, 1 moderator), the backdrop opens and the carousel pauses. Tapping the open
     * tab's own button closes it. Tapping the other button slides the forms, participant entering
     * from the left and moderator from the right. mKeepPartFormOpen blocks the last two cases.
     */
    public void onChangeTab(View v) {
        try {
            View other;
            Tab tabToOpen;
            Animation animIn, animOut;

            if (v == mPartBt) {
                other = mModBt;
                tabToOpen = Tab.PARTICIPANT;
                animIn = mAnim_in_left;
                animOut = mAnim_out_right;
            } else {
                other = mPartBt;
                tabToOpen = Tab.MODERATOR;
                animIn = mAnim_in_right;
                animOut = mAnim_out_left;
            }

            boolean sameTabOpen = ((v == mPartBt) && (mTabOpened == Tab.PARTICIPANT)) || ((v == mModBt) && (mTabOpened == Tab.MODERATOR));

            if (mTabOpened == Tab.NONE) {
                // mFocusedField is put back after the open animation, so it stays as it was before
                // the tab opened.
                View cacheViewFocus = mFocusedField;
                mFlipper.setDisplayedChild((v == mPartBt) ? 0 : 1);
                openTabAnimation(TAB_ANIM_DURATION, true);
                mFocusedField = cacheViewFocus;
                v.setSelected(true);
                other.setSelected(false);
                mTabOpened = tabToOpen;
                customCarouselView.pauseCarousel();
            } else {
                if (mKeepPartFormOpen) return;
                if (sameTabOpen) {
                    closeOpenedTab();
                } else {
                    mFlipper.setInAnimation(animIn);
                    mFlipper.setOutAnimation(animOut);
                    mTabOpened = tabToOpen;
                    v.setSelected(true);
                    other.setSelected(false);
                    // showNext moves one child ahead rather than picking an index, so it reaches
                    // the other form only while the flipper holds just these two forms.
                    mFlipper.showNext();
                }
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    // Closing the currently Opened tab
    public void closeOpenedTab() {
        ANWDebug.log(TAG, "closeOpenedTab called");
        openTabAnimation(TAB_ANIM_DURATION, false);
        mPartBt.setSelected(false);
        mModBt.setSelected(false);
        mTabOpened = Tab.NONE;

        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        customCarouselView.playCarousel();
    }

    /* (non-Javadoc)
     * @see com.sydabex.FragmentActivityBase#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        try {
            if (mConnectingBt == null && !mCancelling) {
                if (mTabOpened == Tab.PARTICIPANT) {
                    onChangeTab(mPartBt);
                } else if (mTabOpened == Tab.MODERATOR) {
                    onChangeTab(mModBt);
                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onEditTextLeave() {
        try {
            mLoginHeader.setVisibility(View.VISIBLE);
            mFlipper.getLayoutParams().height = mFlipperHeight;
            ViewObserverHelper.execute(mFlipper, new ViewObserverHelper.ViewObserverCallback() {
                @Override
                public void execute() {
                    mLoginScrollView.scrollTo(mLoginScrollView.getScrollX(), mLoginScrollView.getBottom());
                }
            });
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onEditTextEnter() {
        try {
            mLoginHeader.setVisibility(View.GONE);
            if (mTabOpened == Tab.PARTICIPANT) {
                TextView tv1 = findViewById(R.id.login_part_bt);
                initButton((Button) tv1, mPartBtInitText);
            } else if (mTabOpened == Tab.MODERATOR) {
                TextView tv1 = findViewById(R.id.login_mod_bt);
                initButton((Button) tv1, mModBtInitText);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * A first tap starts a participant login, and a tap on the button already connecting cancels
     * it. Taps on the other login button while connecting are ignored.
     */
    public void onClickLoginParticipant(View view) {
        try {

            if (mConnectingBt == null) {
                loginParticipant();
            } else if (mConnectingBt == view) {
                if (!mCancelling) cancelLoginParticipant((Button) view);
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Asks the presenter to cancel and greys the button. After 1000 ms on the main thread it
     * restores the label, the red background and the animation state, clears the connecting state
     * and unlocks orientation. Does nothing when a cancel is running or the connection controller
     * already reports a cancelled login.
     */
    private void cancelLoginParticipant(Button tb) {
        try {
            if (mCancelling || ConnectionController.getInstance().isCancelledLogin()) return;
            mCancelling = true;
            mPresenter.cancelLoginInProgress(false);
            tb.setBackgroundResource(R.drawable.button_with_text_shape_grey);
            new Handler().postDelayed(() -> {
                mConnectingBt = null;
                mCancelling = false;
                tb.setText(mPartBtInitText);
                tb.setBackgroundResource(R.drawable.button_with_text_shape_red);
                ((AnimateButton) tb).stopLoadingAnimation();
                unlockOrientation();
            }, 1000);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void onClickLoginModerator(View view) {
        try {
            if (mConnectingBt == null) {
                loginModerator();
            } else if (mConnectingBt == view) {
                if (!mCancelling) cancelLoginModerator((Button) view);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Same sequence as cancelLoginParticipant, for the moderator button, guarded only by
     * mCancelling.
     */
    private void cancelLoginModerator(Button tb) {
        try {
            if (mCancelling) return;
            mCancelling = true;
            mPresenter.cancelLoginInProgress(false);
            tb.setBackgroundResource(R.drawable.button_with_text_shape_grey);
            new Handler().postDelayed(() -> {
                mConnectingBt = null;
                mCancelling = false;
                tb.setText(mModBtInitText);
                tb.setBackgroundResource(R.drawable.button_with_text_shape_red);
                ((AnimateButton) tb).stopLoadingAnimation();
                unlockOrientation();
            }, 1000);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Refills both forms. Moderator login, PIN and name come from stored preferences. A non-empty
     * stored name becomes the profile name, otherwise the device owner's profile name is used, and
     * a non-empty name extra overrides both. Custom login and password from settings replace the
     * moderator values when both are non-empty, and the chosen name also becomes
     * settings.userName.
     */
    private void InitializeLoginData() {
        EditTextWithKeyboardHandler tv = findViewById(R.id.partNameTb);
        AutoCompleteTextViewWithKeyboardHandler atv = findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler etm = findViewById(R.id.modPasswordTb);
        SmoothCheckBoxWithText cb = findViewById(R.id.rememberModCb);
        EditTextWithKeyboardHandler etpc = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler etp = findViewById(R.id.partPasswordTb);

        // The ANW cache is cleared each time the form is reloaded, including from the menus and
        // the auto-login paths.
        ANWCache.ClearCache(getApplicationContext());

        // Choosing a stored login from the dropdown empties the moderator password field.
        atv.setOnItemClickListener((parent, view, position, id) -> etm.setText(""));

        // All of these start empty, so each check below always loads the stored value.
        String conferenceForParticipants = "";
        String pinCodeForParticipants = "";
        String name = "";
        String conferenceForModerator = "";
        String pinCodeForModerator = "";

        String profileName = "";
        if (conferenceForModerator.equals("")) {
            conferenceForModerator = SharedPreferencesController.getInstance().getConfRef(this);
        }
        if (pinCodeForModerator.equals("")) {
            pinCodeForModerator = SharedPreferencesController.getInstance().getModPin(this);
        }
        if (name.equals("")) {
            name = SharedPreferencesController.getInstance().getName(this);
        }

        boolean isFormSaved = SharedPreferencesController.getInstance().getSaveSettings(this);
        boolean restoredFromSharedPrefs = false;

        profileName = (name.isEmpty() ? getOwnerName() : name);

        if (!Utils.isEmpty(SharedPreferencesController.getInstance().getName(this))) {
            profileName = SharedPreferencesController.getInstance().getName(this);
            restoredFromSharedPrefs = true;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("confRef")) {
                conferenceForParticipants = extras.getString("confRef");
            }
            if (extras.containsKey("PINCode")) {
                pinCodeForParticipants = extras.getString("PINCode");
            }
            if (extras.containsKey("name")) {
                if (!Utils.isEmpty(extras.getString("name"))) {
                    profileName = extras.getString("name");
                }
            }

            // Drop the conference reference and PIN code from the intent once a stored name exists.
            if (!Utils.isEmpty(conferenceForParticipants) && !Utils.isEmpty(pinCodeForParticipants) && restoredFromSharedPrefs) {
                getIntent().removeExtra("confRef");
                getIntent().removeExtra("PINCode");
            }
        }

        // The moderator login field suggests logins stored before; with none, the adapter is
        // removed.
        List<String> lst = SharedPreferencesController.getInstance().getLoginList(this);
        if (lst != null && !lst.isEmpty()) {
            atv.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, lst));
        } else {
            atv.setAdapter(null);
        }

        SettingsController settings = SettingsController.getInstance();
        if (!ANWUtil.isEmpty(settings.settings.customLogin) && !ANWUtil.isEmpty(settings.settings.customPassword)) {
            conferenceForModerator = settings.settings.customLogin;
            pinCodeForModerator = settings.settings.customPassword;
        }

        settings.settings.userName = profileName;
        atv.setText(conferenceForModerator);
        etm.setText(pinCodeForModerator);

        tv.setText(profileName);
        cb.setChecked(isFormSaved);


        // Launch extras fill the participant form, with empty strings when confRef or PINCode are
        // absent, and open the participant tab once the panel has been laid out.
        if (extras != null) {
            etpc.setText(conferenceForParticipants);
            etp.setText(pinCodeForParticipants);
            tv.setText(profileName);

            ViewObserverHelper.execute(mViewtabContent, new ViewObserverHelper.ViewObserverCallback() {
                @Override
                public void execute() {
                    onChangeTab(mPartBt);
                }
            });
        }

    }

    private void loginParticipant() {
        EditText editName = findViewById(R.id.partNameTb);
        EditText editLogin = findViewById(R.id.partLoginTb);
        EditText editPassword = findViewById(R.id.partPasswordTb);
        Button participantOrConnectButton = findViewById(R.id.login_part_bt);

        login(false, editName.getText().toString(), editLogin, editPassword, null, participantOrConnectButton);
    }

    /**
     * Reads the name from the participant name field too; login saves it and then blanks it for
     * moderators.
     */
    private void loginModerator() {
        EditText editName = findViewById(R.id.partNameTb);
        EditText editLogin = findViewById(R.id.modLoginTb);
        EditText editPassword = findViewById(R.id.modPasswordTb);
        Button moderatorOrConnectButton = findViewById(R.id.login_mod_bt);
        SmoothCheckBoxWithText loginRememberCheckbox = findViewById(R.id.rememberModCb);

        login(true, editName.getText().toString(), editLogin, editPassword, loginRememberCheckbox, moderatorOrConnectButton);
    }

    /**
     * Returns a login button to its idle state; the cast requires every login button to be an
     * AnimateButton.
     */
    private void initButton(Button bt, CharSequence title) {
        bt.setText(title);
        bt.setClickable(true);
        ((AnimateButton) bt).stopLoadingAnimation();
    }

    /**
     * Ignored while another login or a cancel is in progress. It claims the button and locks
     * orientation before any check, and saves the entered name to preferences and settings even if
     * a check then fails. Checks run in order: name (participants only), conference, passcode. The
     * first empty one shows a popup, and dismissing it resets the button. Any exception shows the
     * generic connection error and resets the button at once.
     */
    private void login(boolean isModerator, String name, EditText editLogin, EditText editPassword,
                       SmoothCheckBoxWithText rememberCheckbox, Button moderatorOrConnectButton) {
        try {
            if (mConnectingBt != null || mCancelling)
                return;

            mConnectingBt = moderatorOrConnectButton;
            lockOrientation();
            moderatorOrConnectButton.setText(R.string.vision_connecting);
            ((AnimateButton) moderatorOrConnectButton).startLoadingAnimation();

            SharedPreferencesController.getInstance().updateName(this, name);
            SettingsController settings = SettingsController.getInstance();
            settings.settings.userName = name;

            if (isModerator) {
                name = ""; //no name for moderators
            }

            // This runs after the name was blanked for moderators, so only participants must give
            // a name.
            if (!isModerator && ANWUtil.isEmpty(name)) {
                popupMessage(getString(R.string.common_popup_title_login_error), getString(R.string.login_error_name));
                return;
            }

            String conference = editLogin.getText().toString();

            if (ANWUtil.isEmpty(conference)) {
                popupMessage(getString(R.string.common_popup_title_login_error), getString(R.string.login_error_web_login));
                return;
            }

            String passcode = editPassword.getText().toString();
            if (ANWUtil.isEmpty(passcode)) {
                popupMessage(getString(R.string.common_popup_title_login_error), getString(R.string.login_error_pin_code));
                return;
            }

            // Only the moderator form has a remember checkbox, so participants never save the
            // form.
            boolean saveForm = rememberCheckbox != null && rememberCheckbox.isChecked();
            leaveEditText();

            mPresenter.loginAttempt(name, conference, passcode, null, false,
                    saveForm, isModerator, true);

        } catch (Exception e) {
            popupMessage(getString(R.string.login_connection_failed), getString(R.string.login_conf_connection_error));
            resetConnectionButton();
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Unlocks orientation as soon as the popup is shown. The connecting button is reset, and the
     * deferred-popup flags cleared, only when the dialog's callback fires.
     */
    private void popupMessage(String title, String message) {
        unlockOrientation();
        AppMessageDialogFragment dlg = AppMessageDialogFragment.createPopupMessage(this, title, message);
        dlg.setCallback(() -> {
            resetConnectionButton();
            mShowConnectionFailedPopup = false;
            mShowConnectionErrorPopup = false;
        });
        dlg.show();
    }

    @Override
    public void onConnectionOnWaitModerator(Bundle msgData) {
        displayWaitForModeratorPopup();
    }

    /**
     * The other connection callbacks do nothing on this screen; only waiting-for-moderator and
     * failure change its state.
     */
    @Override
    public void onConnectedOnSuccess(Bundle msgData) {

    }

    @Override
    public void onConnectedOnSuccessPreCall(MainService mainService, Bundle msgData) {

    }

    @Override
    public void onReconnectedOnSuccess(Bundle msgData) {

    }

    @Override
    public void onReconnectedOnSuccessPreCall(MainService mainService, Bundle msgData) {

    }

    @Override
    public void onConnectionOnError(Bundle msgData) {

    }

    @Override
    public void onConnectionOnErrorPreCall(MainService mainService, Bundle msgData) {

    }

    @Override
    public void onConnectionOnFailure(Bundle msgData) {
        connectionFailed(msgData);
    }

    @Override
    public void onConnectionOnFailurePreCall(MainService mainService, Bundle msgData) {

    }

    @Override
    public void onConnectionOnWaitModeratorPreCall(MainService mainService, Bundle msgData) {

    }

    /**
     * Restores only the button that was connecting, then clears the connecting state and unlocks
     * orientation. With no login in progress it just unlocks orientation.
     */
    private void resetConnectionButton() {
        TextView tv = findViewById(R.id.login_part_bt);
        if (mConnectingBt == tv) initButton((Button) tv, mPartBtInitText);
        tv = findViewById(R.id.login_mod_bt);
        if (mConnectingBt == tv) initButton((Button) tv, mModBtInitText);

        mConnectingBt = null;
        unlockOrientation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        if (menuitem.getItemId() == R.id.itemLogin1) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (menuitem.getItemId() == R.id.itemLoginclear) {
            SharedPreferencesController.getInstance().clearLoginList(this);
            InitializeLoginData();
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {

        if (menuitem.getItemId() == R.id.itemLogin1) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (menuitem.getItemId() == R.id.itemLoginclear) {
            SharedPreferencesController.getInstance().clearSharedPreference(this);
            InitializeLoginData();
        }
        return true;
    }

    /**
     * Stores the enum constant's name; onRestoreInstanceState reads it back with Tab.valueOf.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        //To be able to restore last tab opened
        savedInstanceState.putString("mTabOpened", mTabOpened.toString());

        //call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ANWDebug.log(TAG, "onRestoreInstanceState called");
        //call superclass to restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Reopening goes through onChangeTab after layout. It opens the saved form only if no tab
        // is showing at that point; otherwise it switches or closes as a button tap would.
        final Tab tabOpened = Tab.valueOf(savedInstanceState.getString("mTabOpened"));

        // Restoring last tab opened if any
        if (tabOpened != Tab.NONE) {
            ViewObserverHelper.execute(mViewtabContent, new ViewObserverHelper.ViewObserverCallback() {

                @Override
                public void execute() {
                    onChangeTab(tabOpened == Tab.PARTICIPANT ? mPartBt : mModBt);
                }
            });
        }
    }

    // Creating a two lines button
    protected void create2LinesButton(Button button, String mainTitle, String subTitle) {

        Spannable str = new SpannableString(mainTitle + "\n\n" + subTitle);

        int start = 0;
        int end = mainTitle.length();
        str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end = mainTitle.length() + subTitle.length() + 2;
        str.setSpan(new RelativeSizeSpan(0.6F),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        button.setText(str);
    }

    /**
     * Reads the first row of the device owner's contacts profile. It returns the display name only
     * when that row is flagged as the user profile and the name is not null; otherwise, or on any
     * exception, it returns an empty string. Once obtained, the cursor is closed in every case.
     */
    private String getOwnerName() {
        try {
            String ownerName = "";
            Uri profileUri = android.provider.ContactsContract.Profile.CONTENT_URI;
            Cursor cursor = getContentResolver().query(profileUri, null, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    String isUserProfile = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.Profile.IS_USER_PROFILE));

                    String profileName = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.Profile.DISPLAY_NAME));
                    if (isUserProfile.equals("1")) {
                        if (profileName != null) {
                            ownerName = profileName;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return ownerName;
        } catch (Exception e) {
            ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.WARN);
            return "";
        }
    }

    /**
     * When the activity is visible, it locks orientation and applies splash auto-login parameters
     * as connectionError does, but also pins the participant form open. It then starts the
     * participant button's loading animation and shows one waiting dialog. That dialog's button,
     * labelled cancel, cancels the login in progress, resets the button, releases the pinned form
     * and clears the waiting state. The flag is set in every case, so a paused activity shows the
     * dialog on resume.
     */
    private void displayWaitForModeratorPopup() {
        if (!mPaused) {
            lockOrientation();
            if (SplashScreenActivity.getInstance() != null) {
                if (SplashScreenActivity.getInstance().getAutoLoginParams() != null) {
                    getIntent().putExtras(SplashScreenActivity.getInstance().getAutoLoginParams());
                    mKeepPartFormOpen = true;
                    InitializeLoginData();
                    SplashScreenActivity.getInstance().finish();
                }
            }
            Button participantOrConnectButton = findViewById(R.id.login_part_bt);
            ((AnimateButton) participantOrConnectButton).startLoadingAnimation();

            if (mWaitModeratorDialog == null) {
                mWaitModeratorDialog = AppMessageDialogFragment.createPopupMessage(this, "", getString(R.string.common_wait_moderator));
                mWaitModeratorDialog.setOkButtonText(getString(R.string.common_popup_cancel));
                mWaitModeratorDialog.setAnimatedGif(R.drawable.vision_mobile_59_spinner);

                mWaitModeratorDialog.setCallback(() -> {
                    unlockOrientation();
                    mKeepPartFormOpen = false;
                    ConnectionController.getInstance().cancelLoginInProgress(true);
                    resetConnectionButton();
                    ((AnimateButton) participantOrConnectButton).stopLoadingAnimation();
                    mShowWaitForModeratorPopup = false;
                    mWaitModeratorDialog = null;
                });
                mWaitModeratorDialog.show();
            }
        }
        mShowWaitForModeratorPopup = true;
    }

    /**
     * Which form the panel shows; it is saved by name across recreation.
     */
    private enum Tab {
        NONE,
        PARTICIPANT,
        MODERATOR
    }

    @Override
    public void setPresenter(LoginContract.Presenter presenter) {
        mPresenter = presenter;
        mPresenter.start();
    }

    /**
     * Returns the application context, not the activity.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void goToNextActivity(boolean isVision) {
        runOnUiThread(() -> {
            mShowWaitForModeratorPopup = false;

            if (mWaitModeratorDialog != null) {
                mWaitModeratorDialog.hide();
            }
            closeOpenedTab();
            unlockOrientation();
            mConnectingBt = null;
            ConnectionController.getInstance().setIsConnected(true);
            Log.d(TAG, "Conference has now 'connected' set to true");

            if (ConnectionController.getInstance().isVision()) {
                VisionChatController.getInstance(getApplicationContext()).clearChatMessages();
                Intent intent = new Intent(this, LobbyActivity.class);
                intent.putExtra("BgImage", mCarouselImages[customCarouselView.getCurrentItem()]);
                startActivity(intent);
            } else {
                DispatcherActivity.goToMainActivity(LoginActivity.this);
            }
        });
    }

    @Override
    public void showErrorMessage(String message) {
        runOnUiThread(() -> connectionError(message));
    }

    @Override
    public void connectionFailed(Bundle data) {
        if (!mPaused) {
            if (SplashScreenActivity.getInstance() != null) {
                if (SplashScreenActivity.getInstance().getAutoLoginParams() != null) {
                    getIntent().putExtras(SplashScreenActivity.getInstance().getAutoLoginParams());
                    InitializeLoginData();
                    SplashScreenActivity.getInstance().finish();
                }
            }
            boolean wasCancelled = data == null
                    || !data.containsKey("cancelledLogin") || !(Boolean) data.get("cancelledLogin");
            if (wasCancelled) {
                if(NetworkController.getInstance().checkConnection(false)) {
                    popupMessage(getString(R.string.login_connection_failed), getString(R.string.login_conf_connection_error));
                } else {
                    popupMessage(getString(R.string.login_connection_failed), getString(R.string.network_issue));
                }
            }
        } else {
            mShowConnectionFailedPopup = true;
        }
    }

    @Override
    public void askPermissions(String[] permissions, boolean isVision) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        isWaitingForPermission = true; //This indicated a flow that requires to go to next activity if permissions are granted and a connect was just made.
        loginSuccessfulForVision = isVision;
        requestPermissions(permissions, LOGIN_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void displayPermissionsPopup(String[] permissions, boolean isVision) {
        AppMessageDialogFragment dialog;
        if (isVision) {
            dialog = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title), getString(R.string.common_permissions_authorizations_requested_vision), true);
        } else {
            dialog = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title), getString(R.string.common_permissions_authorizations_requested_anw), true);
        }
        dialog.setCancelable(false);
        dialog.setOkClicked(() -> {
            askPermissions(permissions, isVision);
        });
        dialog.setCancelClicked(() -> {
            ConnectionController.getInstance().disconnect(false, true);
            resetConnectionButton();
        });
        dialog.setTransparentBackground(false);
        dialog.show();
    }

    @Override
    public void openPermissionDeniedDialog() {
        if (_permissionDeniedDialogOpened) return;
        _permissionDeniedDialogOpened = true;
        AppMessageDialogFragment dialog = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_denied_title), getString(R.string.common_permissions_denied_message), true);
        dialog.setCancelable(false);
        dialog.setOkButtonText(getString(R.string.common_permissions_denied_quit_button));
        dialog.setCancelButtonText(getString(R.string.common_permissions_denied_settings_button));
        dialog.setOkClicked(() -> {
            if (ConnectionController.getInstance().isConnected())
                ConnectionController.getInstance().disconnect(false, true);
            this.finish();
            _permissionDeniedDialogOpened = false;
        });
        dialog.setCancelClicked(() -> {
            //open setting
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            dialog.hide();
            _permissionDeniedDialogOpened = false;
        });
        dialog.setTransparentBackground(false);
        dialog.show();
    }
}
