/*
 * Hosts many small conference popups in one Activity. onCreate reads the EXTRA_DIALOG_ID int and
 * builds the matching dialog inside the shared dialog_layout frame, with a title and up to three
 * footer buttons whose listeners are kept in fields and run by onClickDialogButton before the
 * popup closes. Several popups open further instances of this same class with
 * startActivityForResult and read the answer back in onActivityResult, where country codes, user
 * ids and choices travel as the result Intent's action string. The currentDialog field records
 * which dialog is on screen and steers the shared country, button-enable and user-update code,
 * while service and controller events are forwarded to ANWPopupHandler.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.smartphone.ANWFilePath;
import com.sydabex.anywhere.controllers.ANWCallbackEvent;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ANWInvitationController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWContentBank;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.models.ANWMeetingRights;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IInvitationListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with the service as user, conference, connection and invitation listener; most
 * of those callbacks are empty, and only a few post messages to the handler or close the popup.
 */
public class ANWPopupActivity extends ActivityBase 
						  implements TabHost.OnTabChangeListener, IUserListener,
						  			 IConferenceListener, IConnectionStateListener, IInvitationListener{

	
	/**
	 * Activity reference kept final so anonymous listeners and lambdas can start intents and show
	 * messages with it.
	 */
	final Context context = this;
	private static final String TAG = "ANWPopupActivity";
	/**
	 * Resource id of the dialog on screen. It starts as EXTRA_DIALOG_ID and is reassigned when one
	 * popup swaps to another in place, for example when the reach-audio list switches to
	 * get-called. countrySelected, UpdateButtons, initDDIPhoneNumberList and updateUser all branch
	 * on it, so it must be set before those run.
	 */
	private int currentDialog;
	/**
	 * Country chosen for the get-called or call-attendee form, filled by countrySelected from a
	 * country code; while it is null UpdateButtons keeps OK disabled.
	 */
	private CountryObject countrySelected;
	/**
	 * Listeners for the three shared footer buttons, set by the setDialog*Button helpers and run
	 * by onClickDialogButton; a null listener means the button only closes the popup.
	 */
	private View.OnClickListener positiveButtonListener;
	private View.OnClickListener negativeButtonListener;
	private View.OnClickListener neutralButtonListener;
	/**
	 * Static, so the last country used in get-called outlives this popup and is offered again by
	 * initDDIPhoneNumberList in the same process, ahead of the saved preference.
	 */
	public static String lastCalledCountryCode = null;
	/**
	 * Same role as lastCalledCountryCode, for the call-attendee form.
	 */
	public static String lastAttendeeCalledCountryCode = null;
	/**
	 * Chat shown by the tablet chat popup, reloaded by updateChatScreen and read by sendMessage to
	 * pick the chat type and recipient.
	 */
	private ANWChat chat;
	/**
	 * User acted on by the disconnect and rename popups; it is looked up when OK is tapped and
	 * then read by updateUserName.
	 */
	private ANWUser participant;
	/**
	 * Created on the first updateChatScreen call and reused, so later refreshes only replace its
	 * message model.
	 */
	private ANWChatAdapter adapterChat;
	private TabHost th;
	private ANWPopupHandler handlerPopupGUI;
	private ANWPopupActivityOrderListeners listener;
	/**
	 * Gates onUserUpdated forwarding; onCreate sets it true only when the popup opens straight on
	 * dialog_get_called_voip.
	 */
	private boolean listeningIUOrder = false;
	
	/**
	 * Intent extra keys: EXTRA_DIALOG_ID holds the resource id of the dialog to build,
	 * EXTRA_DIALOG_PARTICIPANT_USER_ID the target user for disconnect and rename.
	 */
	public static final String EXTRA_DIALOG_PARTICIPANT_USER_ID = "UID";
	public static final String EXTRA_DIALOG_ID = "EDI";
	
	/**
	 * Inflates the custom tab indicator with no parent and sets its label; addTab uses it for the
	 * conference settings tabs.
	 */
	private static View createTabView(final Context context, final String text) {
	    final View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
	    final TextView tv = view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
	
	  
	/**
	 * Registers the order and service listeners, then picks the builder from EXTRA_DIALOG_ID. Some
	 * branches set dialog_layout here and others leave it to the builder, which calls
	 * setContentView itself because it can also be reached later from another dialog's list. An
	 * unknown id logs a stack trace and finishes at once. onDestroy removes both listeners.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler and order listener exist before the listeners are registered, since
		// registered callbacks read handlerPopupGUI.
		handlerPopupGUI = new ANWPopupHandler();
		listener = new ANWPopupActivityOrderListeners();
		ANWController.getInstance().addOrdersListener(listener);
		MainServiceController.getInstance().addServiceListener(this);
		overridePendingTransition(R.anim.grow_from_middle,R.anim.shrink_to_middle);
		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when the key is missing, which matches no branch and ends in the final
		// else.
		currentDialog = extras.getInt(EXTRA_DIALOG_ID);
		listeningIUOrder = false;
		// A locked conference keeps non-moderators out of audio, so they get only the locked
		// notice; moderators and unlocked conferences get the option list.
		if(currentDialog == R.id.dialog_reach_audio_conf) {
			final ANWConference conf = ANWConference.getInstance();
			this.setContentView(R.layout.dialog_layout);
			if (conf != null && conf.isLockState() && !conf.userIsModerator())
			{	
				showDialogConferenceLocked();
			}
			else
			{
				showDialogReachAudioConf();
			}
		} else if (currentDialog == R.id.dialog_recording)
		{
			this.setContentView(R.layout.dialog_layout);
			showRecordingAlreadyStarted();
		}
		else if (currentDialog == R.id.dialog_get_called) {
			showDialogGetCalled(); 
		} else if (currentDialog == R.id.dialog_get_called_voip) {
			// Only this entry turns on user-update forwarding, so the mute key of this VoIP panel
			// follows server user updates.
			listeningIUOrder = true;
			showDialogGetCalledVOIP(false);
		} else if (currentDialog == R.id.dialog_call_attendee) {
			showDialogCallAttendee();
		} else if (currentDialog == R.id.dialog_dial_from_another_phone) {
			this.setContentView(R.layout.dialog_layout);
			showDialogDialFromPhone();
		} else if (currentDialog == R.id.dialog_conference) {
			this.setContentView(R.layout.dialog_conference);
			showDialogConference();
		} else if (currentDialog == R.id.dialog_settings) {
			showDialogSettings();
		} else if (currentDialog == R.id.dialog_content_bank) {
			showDialogContentBank();
		} else if (currentDialog == R.id.dialog_confirm_exit) {
			this.setContentView(R.layout.dialog_layout);
			showDialogConfirmExit();
		} else if (currentDialog == R.id.dialog_confirmDisconnectUser) {
			this.setContentView(R.layout.dialog_layout);
			final String userId = getIntent().getStringExtra(EXTRA_DIALOG_PARTICIPANT_USER_ID);
			showDialogConfirmDisconnectUser( userId );
        } else if (currentDialog == R.id.dialog_open_private_chat) {
			this.setContentView(R.layout.dialog_layout);
			showDialogOpenPrivateChat();
		} else if (currentDialog == R.id.dialog_choose_country) {
			this.setContentView(R.layout.dialog_layout);
			showDialogChooseCountry();	
		} else if (currentDialog == R.id.dialog_choose_country_ddi) {
			this.setContentView(R.layout.dialog_layout);
			showDialogChooseCountryDDI();	
		} else if (currentDialog == R.id.dialog_invite_an_attendee) {
			this.setContentView(R.layout.dialog_layout);
			showDialogInviteAttendee();
		} else if (currentDialog == R.id.dialog_update_username) {
			this.setContentView(R.layout.dialog_layout);
			showDialogUpdateUserName( getIntent().getStringExtra(EXTRA_DIALOG_PARTICIPANT_USER_ID));
    	} else if (currentDialog == R.id.dialog_compatibility_check) {
			this.setContentView(R.layout.dialog_layout);
			// The compatibility text arrives as the Intent action.
			showDialogCompatibilityCheck( getIntent().getAction() );
		} else if (currentDialog == R.id.dialog_open_chat) {
			this.setContentView(R.layout.dialog_layout);
			// The "PUBLIC" extra defaults to true and only chooses the hint wording shown when
			// sending is not allowed.
			showDialogTabletChat( getIntent().getBooleanExtra("PUBLIC", true) );
		}  else if (currentDialog == R.id.dialog_sharing) {
			this.setContentView(R.layout.dialog_layout);
			showDialogSharing();
		} else if (currentDialog == R.id.dialog_connectVoIP) {
			this.setContentView(R.layout.dialog_layout);
			showDialogConnectVoIP();
		} else {
			// Reached when the extra is absent or names a dialog this class does not build; the
			// Throwable is created only to print the current stack to the log.
			ANWDebug.log(TAG, "NEVER BE HERE DON't forget EXTRA DIALOG ID");
			Throwable t = new Throwable();
			t.printStackTrace();
			finish();
		}			
		
		// Keep the screen on while the popup is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	/**
	 * Unregisters both listeners added in onCreate so the controller and service stop calling into
	 * a destroyed popup.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MainServiceController.getInstance().removeServiceListener(this);
		ANWController.getInstance().removeOrdersListener(listener);
	}

    /**
     * Swallows the back key, so the popup can only be left through its buttons, a list choice or a
     * programmatic finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        {
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives answers from child popups and system pickers. Child popups pass their answer as the
     * result Intent's action, so country codes, the new user name and the exit choice are read
     * with getAction. Branches that fully handle a result return early; the upload, content-bank
     * and unmatched cases fall through to super. Any exception is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  
        Log.d(TAG, "onActivityResult called");
        try{
	        // Both country pickers send back a country code; countrySelected then routes it by
	        // currentDialog, so the same code fills whichever form is open.
	        if(requestCode == R.id.dialog_choose_country && resultCode == RESULT_OK)
	        {
	        	countrySelected(data.getAction());
	        	return;
	        }
	        else if(requestCode == R.id.dialog_choose_country_ddi && resultCode == RESULT_OK)
	        {
	        	countrySelected(data.getAction());
	        	return;
	        }
	        else if(requestCode == R.id.dialog_update_username && resultCode == RESULT_OK)
	        {
	        	updateUserName(data.getAction());
	        	return;
	        }
	        else if(requestCode == R.id.dialog_confirm_exit && resultCode == RESULT_OK)
	        {
	        	// The exit popup sets action "1" when disconnect-all was ticked and "0" otherwise;
	        	// only "1" disconnects everyone.
	        	disconnectUser(data.getAction().equals("1"));
	        	return;
	        }
	        else if(requestCode == R.id.getContentToAddressBook && resultCode == RESULT_OK) {
	        	Uri contactUri = data.getData();
	        	
	        	String[] projection = new String[] {
	        	     ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
	        	     ContactsContract.CommonDataKinds.Phone.NUMBER
	        	};
	        	                     
	        	// The projection asks only for display name and number; empty strings stay when
	        	// the cursor has no first row.
	        	Cursor cursor = getContentResolver()
	        	    .query(contactUri, projection, null, null, null);
	        	int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
	        	int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	        	
	        	String number = "";
	        	String name = "";
	        	if (cursor.moveToFirst()) {
	        	     name = cursor.getString(nameIdx);
	        	     // Spaces are removed so the prefix test below works on the raw characters.
	        	     number = cursor.getString(numberIdx).replace(" ", "");
	        	     ANWDebug.log(TAG, String.format("GET CONTACT FROM ADDRESS BOOK: %1$s,  %2$s", name, number));
	        	}
        		
	        	cursor.close();
	        	
	        	// Drops the country prefix when the contact number already carries it, since the
	        	// form shows the prefix separately. If the prefix were "+33" and the contact held
	        	// "+33 612345678", the spaces go first giving "+33612345678", and the field gets
	        	// "612345678".
	        	if(countrySelected != null && !ANWUtil.isEmpty(number))
	        	{
	        		String countryPrefix = countrySelected.getCountryPrefix();
	        		if(number.startsWith(countryPrefix))
	        			number = number.substring(countryPrefix.length());
	        	}
	        	EditText numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_number_edit);
	        	numberEdit.setText(number);
	        	EditText nameEdit = (EditText)findViewById(R.id.dialog_call_attendee_name_edit);
	        	nameEdit.setText(name);
	        	return;
	        }  
	        else if (requestCode == R.id.getContentToUpload) 
	        {
	        	currentDialog = R.id.getContentToUpload;
	            if(resultCode == RESULT_OK) { 
	            	
	                // finish only marks the activity for closing, so the path lookup and upload
	                // below still run with this activity as context.
	                finish();
	                // ANWFilePath turns the content Uri into a file path and checkExtension
	                // decides whether that file type may be uploaded; a rejected file only shows
	                // the invalid-format message.
	                String path=ANWFilePath.getPath(getApplicationContext(), data.getData());
	                if(ANWFilePath.checkExtension(path))
	                {
	                	ANWController.getInstance().uploadData(this, path);
	                }
	                else
	                {
	                	ANWController.getInstance().showMessage(this, getResources().getString(R.string.upload_data_invalid_format));

	                }
	            }
	        }
	        else if(requestCode == R.id.dialog_content_bank)
	        {
	        	currentDialog = R.id.dialog_content_bank;
	            finish();
	        }
	        super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e) {
        	ANWDebug.log(TAG, e);
        }
	  }
	
	
	/**
	 * Both setDialogTitle overloads write into dialog_title of the current layout with the bold
	 * font; if the frame is not set yet the lookup fails and the error is only logged.
	 */
	private void setDialogTitle(int stringId)
	{
		try
		{
			TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
			dialogTitle.setText(stringId);
			dialogTitle.setTypeface(ANWConstant.TYPEFACE_ROBOTO_BOLD);
		} catch (Exception e)
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	private void setDialogTitle(String message)
	{
		try
		{
			TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
			dialogTitle.setText(message);
			dialogTitle.setTypeface(ANWConstant.TYPEFACE_ROBOTO_BOLD);
		} catch (Exception e)
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * These three toggles enable or disable both the clickable container and its label, so the
	 * button looks and acts disabled; UpdateButtons uses the positive one.
	 */
	private void setEnabledNegativeButton(boolean state)
	{
		RelativeLayout leftlayout = (RelativeLayout)findViewById(R.id.dialog_layout_button_left);
		TextView dialogButtonLeft = (TextView) findViewById(R.id.dialog_button_left);
		leftlayout.setEnabled(state);
		dialogButtonLeft.setEnabled(state);
	}
	
	private void setEnabledNeutralButton(boolean state)
	{
		RelativeLayout centerlayout = (RelativeLayout)findViewById(R.id.dialog_layout_button_center);
		TextView dialogButtonNeutral = (TextView) findViewById(R.id.dialog_button_center);
		centerlayout.setEnabled(state);
		dialogButtonNeutral.setEnabled(state);
	}

	private void setEnabledPositiveButton(boolean state)
	{
		RelativeLayout rightlayout = (RelativeLayout)findViewById(R.id.dialog_layout_button_right);
		TextView dialogButtonRight = (TextView) findViewById(R.id.dialog_button_right);
		rightlayout.setEnabled(state);
		dialogButtonRight.setEnabled(state);
	}
	
	/**
	 * The three setDialog*Button helpers share one pattern: label and bold font, make the
	 * container visible, store the listener for onClickDialogButton and re-enable the label.
	 * Passing a null listener gives a button that just closes the popup.
	 */
	private void setDialogNegativeButton(int stringId, View.OnClickListener listener)
	{
		try 
		{
			TextView dialogButtonLeft = (TextView) findViewById(R.id.dialog_button_left);
			dialogButtonLeft.setText(stringId);
			dialogButtonLeft.setTypeface(ANWConstant.TYPEFACE_ROBOTO_BOLD);
			findViewById(R.id.dialog_layout_button_left).setVisibility(View.VISIBLE);
			negativeButtonListener = listener;
			dialogButtonLeft.setEnabled(true);
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	private void setDialogPositiveButton(int stringId, View.OnClickListener listener)
	{
		try 
		{
			TextView dialogButtonRight = (TextView) findViewById(R.id.dialog_button_right);
			dialogButtonRight.setText(stringId);
			dialogButtonRight.setTypeface(ANWConstant.TYPEFACE_ROBOTO_BOLD);
			findViewById(R.id.dialog_layout_button_right).setVisibility(View.VISIBLE);
			positiveButtonListener = listener;
			dialogButtonRight.setEnabled(true);
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	private void setDialogNeutralButton(int stringId, View.OnClickListener listener)
	{
		try 
		{
			TextView dialogButtonNeutral = (TextView) findViewById(R.id.dialog_button_center);
			dialogButtonNeutral.setText(stringId);
			dialogButtonNeutral.setTypeface(ANWConstant.TYPEFACE_ROBOTO_BOLD);
			findViewById(R.id.dialog_layout_button_center).setVisibility(View.VISIBLE);
			neutralButtonListener = listener;
			dialogButtonNeutral.setEnabled(true);
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Both no-argument close methods finish only when currentDialog is dialog_participant; the
	 * handler calls them for controller close orders and participant-leave events.
	 */
	public void closeActionsViews()
	{
		if(currentDialog == R.id.dialog_participant)
		{
			finish();
		}
	}
	
	public void closeParticipantView()
	{
		if(currentDialog == R.id.dialog_participant)
		{
			finish();
		}
	}
	
	/**
	 * Closes only when the leaving user is the one this popup is about; with no participant loaded
	 * it does nothing.
	 */
	public void closeParticipantView(String userId){
		if(participant != null && participant.getUserID().equals(userId))
		{
			closeParticipantView();
		}
	}
	
	/**
	 * Click target declared on the footer button containers. It runs the stored listener for the
	 * tapped side, then always calls finish, so a listener that calls setResult decides what the
	 * opener sees and a null listener simply cancels. A listener that opens another popup
	 * therefore leaves this one closing behind it.
	 */
	public final void onClickDialogButton(View v)
	{
		try 
		{
			int viewId = v.getId();
			
			if (viewId == R.id.dialog_layout_button_left) 
			{
				if (negativeButtonListener != null)
				{
					ANWDebug.log(TAG, "Cancel button clicked");
					negativeButtonListener.onClick(v);
				}
			} 
			else if (viewId == R.id.dialog_layout_button_right) 
			{
				if (positiveButtonListener != null)
				{
					ANWDebug.log(TAG, "OK button clicked");
					positiveButtonListener.onClick(v);
				}
			}
			else if (viewId == R.id.dialog_layout_button_center)
			{
				if (neutralButtonListener != null)
				{
					ANWDebug.log(TAG, "Center button clicked");
					neutralButtonListener.onClick(v);
				}
			}
			finish();
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
		
	/**
	 * Builds the list of ways to join audio, picking entries from the three-item options array by
	 * three conditions: whether the dial-in number list is empty, whether dial-out is disabled,
	 * and whether VoIP is both allowed and bridged. When only one way remains, the list is skipped
	 * and that dialog is shown in its place.
	 */
	private void showDialogReachAudioConf()
	{
		try
		{
			setDialogTitle(R.string.dialog_reach_audio_conf_title);
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
	
					try 
					{
						ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}				
				}
			});
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(
					R.layout.dialog_list,
					(ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);
			String[] optionsTmp = getResources().getStringArray(R.array.dialog_reach_audio_conf_options);
			String[] options;
			
			// A non-null but empty list means no dial-in numbers, so item 0 (dial from another
			// phone) is never offered; a null list falls to the else branch below.
			if (ANWConference.getInstance().getDDIPhoneNumberList(this) != null && ANWConference.getInstance().getDDIPhoneNumberList(this).size() == 0) {
				//if dial-out, we must not put the first option : "call now"
				if (!ANWConference.getInstance().dialoutIsDisabled()) {
					// Example: no dial-in numbers, dial-out on and VoIP available give options
					// {item1, item2}; tap 0 opens get-called and tap 1 the VoIP panel.
					if ((RSPConferenceRights.isVoipAllowed) && (RSPConferenceRights.isBridgeVoIpAvailable)) 
					{
						options = new String[2];
						options[0] = optionsTmp[1];
						options[1] = optionsTmp[2];
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options);
						list.setAdapter(adapter);
							
						list.setOnItemClickListener(new OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
							{
								if (position == 0)
									showDialogGetCalled();
								else if (position == 1)							 	
									showDialogGetCalledVOIP(true);
							}
						});
					}
					else 
						showDialogGetCalled();
				}
				else {
					// No dial-in, no dial-out and no VoIP leave nothing to offer: the method
					// returns with an empty list and only Cancel shown.
					if ((!RSPConferenceRights.isVoipAllowed) || (!RSPConferenceRights.isBridgeVoIpAvailable))
						 return;
					else
					{
						showDialogGetCalledVOIP(true);
					}
				}
			}
			else {
				// Dial-in numbers known and dial-out on: the list keeps array order, so positions
				// match items 0, 1 and 2 directly; without VoIP the third item is dropped and
				// position 2 cannot occur.
				if (!ANWConference.getInstance().dialoutIsDisabled()) {
					if ((!RSPConferenceRights.isVoipAllowed) || (!RSPConferenceRights.isBridgeVoIpAvailable)) 
					{	
						options = new String[2];
						options[0] = optionsTmp[0];
						options[1] = optionsTmp[1];
					}
					else {
						options = optionsTmp;
					}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options);
						list.setAdapter(adapter);
							
						list.setOnItemClickListener(new OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
							{
								if (position == 0)
									showDialogDialFromPhone();
								else if (position == 1)
									showDialogGetCalled();
								else if (position == 2)							 	
									showDialogGetCalledVOIP(true);
							}
						});
				}
				else {
					// Dial-out off: without VoIP only dialing in remains, so that dialog opens
					// directly; with VoIP the list holds items 0 and 2 and the handler maps
					// position 1 to VoIP.
					if ((!RSPConferenceRights.isVoipAllowed) || (!RSPConferenceRights.isBridgeVoIpAvailable))
						showDialogDialFromPhone();	
					else {
						options = new String[2];
						options[0] = optionsTmp[0];
						options[1] = optionsTmp[2];
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options);
						list.setAdapter(adapter);
							
						list.setOnItemClickListener(new OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
							{
								if (position == 0)
									showDialogDialFromPhone();
								else if (position == 1)							 	
									showDialogGetCalledVOIP(true);
							}
						});
					}
				}
			}
		} catch (Resources.NotFoundException e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Swaps the popup in place to the call-me form. currentDialog is set first because the country
	 * callback and UpdateButtons branch on it, and setContentView resets the frame so any earlier
	 * list is discarded. Cancel has no listener and only closes. OK shows a wait message and asks
	 * ANWDialController to call the user back with the selected country, number and extension.
	 */
	private void showDialogGetCalled()
	{
		try
		{
			currentDialog = R.id.dialog_get_called;
			this.setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_get_called_title);
			setDialogNegativeButton(R.string.dialog_cancel, null);
			setDialogPositiveButton(R.string.dialog_ok, new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					try
					{
						ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.wait_for_call_back);

						final EditText numberEdit = (EditText)findViewById(R.id.dialog_get_called_number_edit);
						final String number = numberEdit.getText().toString();						
						final EditText extensionEdit = (EditText)findViewById(R.id.dialog_get_called_number_extension);
						final String extension = extensionEdit.getText().toString();						
						ANWDialController.getInstance().callMe(countrySelected, number, extension);
							
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			});
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			inflater.inflate(
					R.layout.dialog_get_called,
					(ViewGroup) findViewById(R.id.dialog_layout), true);
			
			// The extension field is shown only when the conference rights manage phone
			// extensions; when hidden the user cannot edit it, though a saved extension is still
			// filled in below and sent.
			if (!RSPConferenceRights.isPhoneExtensionManaged){
				findViewById(R.id.dialog_get_called_number_extension).setVisibility(View.GONE);
			}
			
			// Loads dial numbers in the background; its callback picks and applies a default
			// country once they arrive.
			initDDIPhoneNumberList();

			// Prefills the last number and extension saved in shared preferences; an empty saved
			// value leaves the field as inflated.
			String preCalledNumber = SharedPreferencesController.getInstance().getCalledNumber(this);
			if (!preCalledNumber.equals("")) {
				EditText editText = (EditText)findViewById(R.id.dialog_get_called_number_edit);
				editText.setText(preCalledNumber);
			}
			
			String preCalledPhoneExtension = SharedPreferencesController.getInstance().getCalledPhoneExtension(this);
			if (!preCalledPhoneExtension.equals("")) {
				EditText editText = (EditText)findViewById(R.id.dialog_get_called_number_extension);
				editText.setText(preCalledPhoneExtension);
			}
			
			EditText numberEdit = (EditText)findViewById(R.id.dialog_get_called_number_edit);
			// Re-evaluates OK on every keystroke; the UpdateButtons call after it sets the initial
			// state, disabled while no country or number is known.
			numberEdit.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
				}
				
				public void beforeTextChanged(CharSequence s, int start,int count, int after)
				{
				}
				
				public void onTextChanged(CharSequence s, int start, int before,int count)	
				{
					UpdateButtons();
				}
			});			
			UpdateButtons();
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Sets the round call button for the idle state. Tapping it reveals the keypad panel, blocks
	 * further taps, asks the controller to place the VoIP call and closes the popup two seconds
	 * later with RESULT_CANCELED.
	 */
	private void GetCalledVOIP_UpdateUIInDisconnectedMode()
	{
		try
		{
			ImageButton call = (ImageButton) findViewById(R.id.imageViewKeypadCall);
			call.setClickable(true);
			call.setSelected(false);
			call.setImageResource(R.drawable.ic_call);
			call.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try {
						ANWDebug.log(TAG, "Call the bridge");
						GetCalledVOIP_UpdateUIWithPanel();
				
						ImageButton call = (ImageButton) findViewById(R.id.imageViewKeypadCall);
						call.setClickable(false);
				
						ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.wait_for_call_voip_established);
						ANWController.getInstance().sendAction_callUsingVoip();

						// The close runs on a Timer thread after 2000 ms, so the UI work is posted
						// back to the main thread with runOnUiThread.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								try {
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
												ANWPopupActivity.this.finish();
											} catch (Exception e) 
											{
												ANWDebug.log(TAG, e);
											}
										}
									});
									
								} catch (Exception e) {
									ANWDebug.log(TAG, e);
								}
							}
						}, 2000);						
					} catch (Exception e) {
						ANWDebug.log(TAG, e);
					}
				}
			});
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}

	/**
	 * Reveals the keypad rows, mute, speaker and the *0 key, hides the VoIP caption, and applies
	 * the NeoSans font from assets to the twelve keypad buttons; each call loads a new Typeface
	 * from assets.
	 */
	private void GetCalledVOIP_UpdateUIWithPanel()
	{
		try
		{
			( findViewById(R.id.voip_line_1) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.voip_line_2) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.voip_line_3) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.voip_line_4) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.voip_layout_mute) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.voip_layout_speaker) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.imageViewKeypadCS) ).setVisibility(View.VISIBLE);
			( findViewById(R.id.textViewVoip) ).setVisibility(View.INVISIBLE);
			
			Typeface neosansFont = Typeface.createFromAsset(getAssets(),"fonts/NeoSans.ttf");
			((Button)findViewById(R.id.imageViewKeypad0)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad1)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad2)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad3)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad4)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad5)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad6)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad7)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad8)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypad9)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypadStar)).setTypeface(neosansFont);
			((Button)findViewById(R.id.imageViewKeypadHash)).setTypeface(neosansFont);
		} catch (Exception e)
		{
			ANWDebug.log(TAG, e.toString());
		}
	}

	/**
	 * Sets the call button for an active call: panel shown, button selected with the end-call
	 * icon. Tapping it blocks further taps, shows the disconnected message, stops the call through
	 * ANWIPCall and closes the popup.
	 */
	private void GetCalledVOIP_UpdateUIInConnectedMode()
	{
		try 
		{
			ImageButton call = (ImageButton) findViewById(R.id.imageViewKeypadCall);
			GetCalledVOIP_UpdateUIWithPanel();
			call.setClickable(true);
			call.setSelected(true);
			call.setImageResource(R.drawable.ic_call_end);
			call.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try 
					{
						ImageButton call = (ImageButton) findViewById(R.id.imageViewKeypadCall);
						call.setClickable(false);
						ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.voip_call_disconnected);
						ANWIPCall.getInstance().StopCall();
						ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
						ANWPopupActivity.this.finish();
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			});
		} catch (Exception e)
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Builds the VoIP keypad popup. The title is the third reach-audio option when reached from
	 * that list, else its own string. The call button and panel follow the current call state, the
	 * mute key follows the own audio user through updateUser, and the keypad keys are enabled only
	 * while the call is CONNECTED.
	 */
	private void showDialogGetCalledVOIP(boolean showTitleAsBridge)
	{
		try
		{
			// Must be dialog_voip before updateUser below, which does nothing for any other
			// dialog.
			currentDialog = R.id.dialog_voip;
			this.setContentView(R.layout.dialog_layout);
			
			String[] optionsTmp = getResources().getStringArray(R.array.dialog_reach_audio_conf_options);
			String title = optionsTmp[2];

			if (showTitleAsBridge == true)
			{
				setDialogTitle(title);
			}
			else {
				setDialogTitle(R.string.dialog_get_called_voip_title);
			}
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
	
					try 
					{
						ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}				
				}
			});
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			inflater.inflate(
					R.layout.dialog_get_called_voip,
					(ViewGroup) findViewById(R.id.dialog_layout), true);

            if(ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.DISCONNECTED)
			{
				GetCalledVOIP_UpdateUIInDisconnectedMode();
			}
			else
			{
				GetCalledVOIP_UpdateUIInConnectedMode();
			}
            
            updateUser(null);

            // Routes audio to the voice earpiece when ear-speaker mode is on, otherwise to the
            // loud speaker.
            if( ANWIPCall.getInstance().GetEarSpeakerState() == true )
            {
            	ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.VOICE_SPEAKER );
            }
            else
            {
            	ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.HIGH_SPEAKER );
            }

            // Keypad enabled only when connected. The speaker call then runs
            // setHardwareVolumeButtons with the same connected flag, so routing ends as
            // HIGH_SPEAKER when connected and VOICE_SPEAKER otherwise, replacing the choice made
            // just above.
            setDialogGetCalledVoipUiState("keypadEnableState", ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED);
            setDialogGetCalledVoipUiState("speakerButtonPushedState",   ANWIPCall.getInstance().GetVoipCallState() != ANWIPCall.VoIPCallState.CONNECTED ? false : true );
			
            // Tablets get no speaker toggle; setDialogGetCalledVoipUiState skips enabling it there
            // too.
            if (MainService.isTablet) 
            	findViewById(R.id.imageViewKeypadSpeaker).setVisibility(View.GONE);
            else
            	findViewById(R.id.imageViewKeypadSpeaker).setVisibility(View.VISIBLE);
		} catch (Exception e)
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * true selects the loud speaker and false the voice earpiece, through ANWDialController.
	 */
	public void setHardwareVolumeButtons(boolean handsfree)
	{
		if(handsfree)
			ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.HIGH_SPEAKER);
		else
			ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.VOICE_SPEAKER);
	}
	
	/**
	 * Applies one named UI state to the VoIP panel: "keypadEnableState" enables or disables every
	 * key including mute and *0, "speakerButtonPushedState" switches audio routing and marks the
	 * speaker key, "muteButtonPushedState" marks the mute key. Any other name does nothing; a null
	 * buttonState fails on unboxing and is only logged.
	 */
	public void setDialogGetCalledVoipUiState(String buttonId, Boolean buttonState)
	{	
		try{
			switch( buttonId )
			{
			case "keypadEnableState":
				findViewById(R.id.imageViewKeypad0).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad1).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad2).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad3).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad4).setEnabled( buttonState );			
				findViewById(R.id.imageViewKeypad5).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad6).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad7).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad8).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypad9).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypadStar).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypadHash).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypadMute).setEnabled( buttonState );
				if(!MainService.isTablet) findViewById(R.id.imageViewKeypadSpeaker).setEnabled( buttonState );
				findViewById(R.id.imageViewKeypadCS).setEnabled( buttonState );
				break;
			case "speakerButtonPushedState":
				setHardwareVolumeButtons(buttonState);
				findViewById(R.id.imageViewKeypadSpeaker).setSelected(buttonState);
	            break;
			case "muteButtonPushedState":
				findViewById(R.id.imageViewKeypadMute).setSelected( buttonState );
	            break;
			}
		}catch (Exception e){
			ANWDebug.log(TAG, e);
		}
	}
	
	/**
	 * Asks whether to join the call's audio, reusing the exit layout with its disconnect-all box
	 * hidden. Yes starts a VoIP call directly on phones; on tablets it opens a new reach-audio
	 * popup instead. Either button then closes this popup through onClickDialogButton.
	 */
	private void showDialogConnectVoIP()
	{
		try
		{
			currentDialog = R.id.dialog_connectVoIP;
			setDialogTitle(R.string.dialog_video_join_audio_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_exit, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_exit_text);
			dialogText.setText(R.string.dialog_video_join_audio_message);

			final View dialogOptionDisconnectAll = dialogView.findViewById(R.id.dialog_exit_disconnect_all);
			dialogOptionDisconnectAll.setVisibility(View.GONE);
			// Captured for the lambdas below; inside a lambda this already means the activity, so
			// it is only a named alias.
			final ANWPopupActivity activityRef = this;
			
			setDialogPositiveButton(R.string.dialog_yes, (v) -> {
									try 
									{
										if (!MainService.isTablet)
										{
											ANWController.getInstance().showMessage(activityRef, R.string.wait_for_call_voip_established);
											ANWController.getInstance().sendAction_callUsingVoip();
										}
										else {
											Intent i = new Intent(context, ANWPopupActivity.class);
											i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_reach_audio_conf);
											activityRef.startActivityForResult(i, R.id.dialog_reach_audio_conf);
										}
									} catch (Exception e)
									{
										ANWDebug.log(TAG, e);
									}

								}
					);
			
			setDialogNegativeButton(R.string.dialog_no, (v) -> {
									 try 
									 {
										activityRef.setResult(Activity.RESULT_CANCELED);
									 } catch (Exception e) 
									 {
										ANWDebug.log(TAG, e);
									 }
								 
										 });
		} catch (Exception e)
		{
			ANWDebug.log(TAG, e.toString(),ANWDebug.eSeverityType.ERROR);
		}
	}
	
	/**
	 * Keypad click target. Digit, star and hash keys send that character as DTMF, the CS key sends
	 * the two-character "*0", mute toggles self-mute through a server command and speaker flips
	 * ear-speaker mode; mute and speaker leave sdid empty so no DTMF is sent.
	 */
	public void onClickKeyPad(View v)
	{
		try 
		{
			String sdid = "";
			int viewId = v.getId();
			
			if (viewId == R.id.imageViewKeypad0) {
				sdid = "0";
			} else if (viewId == R.id.imageViewKeypad1) {
				sdid = "1";
			} else if (viewId == R.id.imageViewKeypad2) {
				sdid = "2";
			} else if (viewId == R.id.imageViewKeypad3) {
				sdid = "3";
			} else if (viewId == R.id.imageViewKeypad4) {
				sdid = "4";
			} else if (viewId == R.id.imageViewKeypad5) {
				sdid = "5";
			} else if (viewId == R.id.imageViewKeypad6) {
				sdid = "6";
			} else if (viewId == R.id.imageViewKeypad7) {
				sdid = "7";
			} else if (viewId == R.id.imageViewKeypad8) {
				sdid = "8";
			} else if (viewId == R.id.imageViewKeypad9) {
				sdid = "9";
			} else if (viewId == R.id.imageViewKeypadStar) {
				sdid = "*";
			} else if (viewId == R.id.imageViewKeypadHash) {
				sdid = "#";
			} else if (viewId == R.id.imageViewKeypadMute) {
				ANWServerCommandsHelper.selfMuteToggle();
			} else if (viewId == R.id.imageViewKeypadCS) {
				sdid = "*0";
			} else if (viewId == R.id.imageViewKeypadSpeaker) {

				// Example: ear speaker on, so the controller is told false; if the state then
				// reads back false, the speaker key is marked pushed and routing goes to the loud
				// speaker.
				Boolean IsEarSpeakerState = ANWIPCall.getInstance().GetEarSpeakerState(); 
				ANWController.getInstance().setVoipCallOnEarSpeaker(!IsEarSpeakerState);
                setDialogGetCalledVoipUiState("speakerButtonPushedState", !ANWIPCall.getInstance().GetEarSpeakerState() );	
			}
					
			if (!ANWUtil.isEmpty(sdid)) {
	           ANWDebug.log(TAG, "Send DTMF " + sdid);
	           ANWController.getInstance().sendDTMF(sdid);
			}
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}
	}
	/**
	 * Shown instead of the reach-audio list when the conference is locked for a non-moderator; OK
	 * returns RESULT_OK and closes.
	 */
	private void showDialogConferenceLocked()
	{
		try
		{
			currentDialog = R.id.dialog_conference_locked;
			this.setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_dial_status_locked_title);
			setDialogNeutralButton(R.string.dialog_ok, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
	
					try 
					{
						ANWPopupActivity.this.setResult(Activity.RESULT_OK);
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}				
				}
			});
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(R.layout.dialog_text, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
			dialogText.setText(R.string.dialog_dial_status_locked_instruction);

		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}

	/**
	 * Builds the form that dials out to a new attendee, with country, number, optional extension,
	 * name and a moderator box. The conference lock is checked when OK is tapped, not when the
	 * form opens, so a lock set meanwhile shows the locked message instead of calling.
	 */
	private void showDialogCallAttendee()
	{
		try
		{
			currentDialog = R.id.dialog_call_attendee;	
			setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_call_attendee_title);
			setDialogNegativeButton(R.string.dialog_cancel, null);
			setDialogPositiveButton(R.string.dialog_ok, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try
					{
						if (!ANWConference.getInstance().isLockState())
						{
							ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.wait_for_call_in_progress);

							EditText numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_number_edit);
							String number = numberEdit.getText().toString();
							
							numberEdit = (EditText)findViewById(R.id.dialog_call_number_extension);
							String extension = numberEdit.getText().toString();
							// The extension is joined after a comma: number "5551234" with
							// extension "42" is sent as "5551234,42".
							if (extension != null && ! extension.isEmpty()){
								number += "," + extension;
							}

							numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_name_edit);
							String name = numberEdit.getText().toString();
							
							CheckBox moderater = (CheckBox)findViewById(R.id.dialog_call_attendee_moderator);
							boolean isModerator = moderater.isChecked();
							
							ANWDialController.getInstance().callAttendee(countrySelected, number, name, isModerator);
						}
						else
						{
							ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.dialog_dial_status_locked);						
						}
							
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			});
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			inflater.inflate(
					R.layout.dialog_call_attendee,
					(ViewGroup) findViewById(R.id.dialog_layout), true);
			
			
			// Hidden when the rights do not manage phone extensions.
			if (!RSPConferenceRights.isPhoneExtensionManaged){
				findViewById(R.id.dialog_call_number_extension).setVisibility(View.GONE);
			}
			
			// Same background country default as the get-called form, reading
			// lastAttendeeCalledCountryCode first.
			initDDIPhoneNumberList();
			
			EditText numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_number_edit);
			numberEdit.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
				}
				
				public void beforeTextChanged(CharSequence s, int start,int count, int after)
				{
				}
				
				public void onTextChanged(CharSequence s, int start, int before,int count)	
				{
					UpdateButtons();
				}
			});			
			UpdateButtons();
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Lists the sharing choices allowed by ANWRightUtil: item 0 uploads a file from the device,
	 * item 1 opens the content-bank popup. With only one allowed, a one-item list is built so
	 * position 0 means that item; with neither, only the locked message is shown over an empty
	 * list.
	 */
	private void showDialogSharing()
	{
		try
		{
			currentDialog = R.id.dialog_sharing;			
			setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_sharing_title);
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        setResult(RESULT_CANCELED);
                    } catch (Exception e) {
                        ANWDebug.log(TAG, e);
                    }
                }
            });
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(R.layout.dialog_list, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);
			
			String[] tmpOptions = getResources().getStringArray(R.array.dialog_sharing_options);
			final String[] options1 = {tmpOptions[0]};
			final String[] options2 = {tmpOptions[1]};
			
			
			if(ANWRightUtil.showUpload() && ANWRightUtil.showContentBank())
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, tmpOptions);
				list.setAdapter(adapter);
					
				list.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
					{          
						if(position == 0)
						{
							try 
	                        { 
	                            // Opens a picker for any openable document of any MIME type; the
	                            // chosen Uri comes back in onActivityResult under
	                            // getContentToUpload, and devices without a picker get the
	                            // no-activity message.
	                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	                            intent.addCategory(Intent.CATEGORY_OPENABLE); 
	                            intent.setType("*/*");
	                            startActivityForResult(intent, R.id.getContentToUpload); 
	                        } 
	                        catch (ActivityNotFoundException ex) 
	                        { 
	                        	ANWController.getInstance().showMessage(context, R.string.no_activity_for_upload);
	        
	                        }
	                    }
						else if (position == 1)							 	
						{
							// Opens the content bank as another instance of this popup; its
							// closing is caught in onActivityResult and closes this one too.
							Intent i = new Intent(context, ANWPopupActivity.class);
							i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_content_bank);
							startActivityForResult(i, R.id.dialog_content_bank);
						}
					}
				});
				
			}
			else if(ANWRightUtil.showUpload() && !ANWRightUtil.showContentBank())
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options1);
				list.setAdapter(adapter);
					
				list.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
					{          
						if(position == 0)
						{
							try 
	                        { 
	                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	                            intent.addCategory(Intent.CATEGORY_OPENABLE); 
	                            intent.setType("*/*");
	                            startActivityForResult(intent, R.id.getContentToUpload); 
	                        } 
	                        catch (ActivityNotFoundException ex) 
	                        { 
	                        	ANWController.getInstance().showMessage(context, R.string.no_activity_for_upload);
	        
	                        }
	                    }
					}
				});
			}
			else if(!ANWRightUtil.showUpload() && ANWRightUtil.showContentBank())
			{

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options2);
				list.setAdapter(adapter);
					
				list.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
					{          
						if(position == 0)
						{
							Intent i = new Intent(context, ANWPopupActivity.class);
							i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_content_bank);
							startActivityForResult(i, R.id.dialog_content_bank);
						}
					}
				});
			}
			else
			{
				ANWController.getInstance().showMessage(this, R.string.dialog_dial_status_locked);
			}			
		}
		catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Click target shared by the dial-in, get-called and call-attendee layouts, routed by view id.
	 * Dropdowns open a country picker popup for result, the toll and toll-free buttons dial the
	 * number stored in their tag, and the address-book icon opens the contact picker once a
	 * country is shown.
	 */
	public final void onClickDialogGetCalled(View v)
	{
		try 
		{
			ANWDebug.log(TAG, "Click");
			int viewId = v.getId();
			
			if (viewId == R.id.dialog_dial_from_another_phone_step_1_country_dropdown) 
			{
				Intent i = new Intent(this, ANWPopupActivity.class);
				// Without a loaded dial-in list there is nothing to choose, so no picker opens.
				if(ANWConference.getInstance().getDDIPhoneNumberList(this)==null){
					return;
				}
				i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_choose_country_ddi);
				startActivityForResult(i, R.id.dialog_choose_country_ddi);
					
			}
			else if(viewId == R.id.dialog_get_called_country_dropdown) 
			{
				Intent i = new Intent(this, ANWPopupActivity.class);
				i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_choose_country);
				startActivityForResult(i, R.id.dialog_choose_country);
			}
			else if(viewId == R.id.dialog_call_attendee_country_dropdown) 
			{
				Intent i = new Intent(this, ANWPopupActivity.class);
				i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_choose_country);
				startActivityForResult(i, R.id.dialog_choose_country);
			}
			else if(viewId == R.id.dialog_dial_from_another_phone_step_2_toll_button) 
			{
				View b = findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_button);
				// The tag holds the plain phone number set by countrySelected; before a country is
				// applied it is unset and null is passed.
				String strNumber =  (String) b.getTag();
				ANWDialController.getInstance().callWithPinAndPairing(strNumber);
			}
			else if (viewId == R.id.dialog_dial_from_another_phone_step_2_toll_free_button)
			{
				View b = findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_free_button);
				String strNumber = (String) b.getTag();
				ANWDialController.getInstance().callWithPinAndPairing(strNumber);
			}
			else if(viewId == R.id.dialog_call_attendee_addressbook_image) 
			{
				
				TextView textViewSelectCountry = (TextView) findViewById(R.id.dialog_call_attendee_country_dropdown);
				String country = textViewSelectCountry.getText().toString();
				
				// A country is required first so the picked number can have its prefix stripped in
				// onActivityResult.
				if(ANWUtil.isEmpty(country))
				{
					ANWController.getInstance().showMessage(this, R.string.no_country_selected);
				}
				else
				{
					try 
			        { 
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
						startActivityForResult(intent, R.id.getContentToAddressBook); 
			        } 
			        catch (ActivityNotFoundException ex) 
			        { 
			        	ANWController.getInstance().showMessage(this, R.string.no_activity_for_contact);
			        }
				}
			}
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Shows how to dial in from another phone: toll and toll-free numbers, the moderator PIN
	 * ending with #, and the pairing code. The number buttons start with an empty number in their
	 * text and get the real numbers once initDDIPhoneNumberList resolves a country.
	 */
	private void showDialogDialFromPhone()
	{
		try 
		{
			currentDialog = R.id.dialog_dial_from_another_phone;
			this.setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_dial_from_another_phone_title);
			setDialogNeutralButton(R.string.dialog_ok, null);
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(
						R.layout.dialog_dial_from_another_phone,
						(ViewGroup) findViewById(R.id.dialog_layout), true);
			SettingsController settings = SettingsController.getInstance();
			((TextView)dialogView.findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_button)).setText(String.format(getString(R.string.dialog_dial_from_another_phone_2_toll),""));
			((TextView)dialogView.findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_free_button)).setText(String.format(getString(R.string.dialog_dial_from_another_phone_2_toll_free), ""));
			((TextView)dialogView.findViewById(R.id.dialog_dial_from_another_phone_step_3_pin)).setText(Utils.formatPinCode(settings.settings.modPIN)+"#");
			ANWConference conf = ANWConference.getInstance();
			((TextView)dialogView.findViewById(R.id.dialog_dial_from_another_phone_step_4_pairing)).setText(Utils.formatPairingCode(conf.getPairingCode()));
		
			initDDIPhoneNumberList();
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}	
	}
	
	/**
	 * Edits participant rights on two tabs. The checkboxes are loaded asynchronously by
	 * initMeetingRights, and OK collects them into a map sent through sendMeetingRights.
	 */
	private void showDialogConference()
	{
		try 
		{			
			ANWConference conf = ANWConference.getInstance();
			conf.getMeetingChatRights();
			ANWMeetingRights meetingRights = conf.getMeetingRights();
			
			currentDialog = R.id.dialog_dial_from_another_phone;
			this.setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.settings_title);
			setDialogPositiveButton(R.string.dialog_ok,  new View.OnClickListener() 
			{
					
				@Override
				public void onClick(View arg0) 
				{
					try 
					{
						// All fourteen rights are sent together. Those with no checkbox are copied
						// from the meeting rights as the server last gave them, so they are sent
						// unchanged. The checkbox values are whatever is on screen at tap time.
						ANWMeetingRights meetingRights = ANWConference.getInstance().getMeetingRights();
						Map<String, Object> rightsMap = new HashMap<>();
						rightsMap.put("ParticipantsCanUsePublicChat", ((CheckBox)findViewById(R.id.checkBoxPublicMessages)).isChecked());
						rightsMap.put("ParticipantsCanUsePrivateChat", ((CheckBox)findViewById(R.id.checkBoxPrivateMessages)).isChecked());
						rightsMap.put("ParticipantsCanChatToModerators", ((CheckBox)findViewById(R.id.checkBoxChatModerators)).isChecked());
						rightsMap.put("ParticipantsCanChatToPresenters", ((CheckBox)findViewById(R.id.checkBoxChatPresenters)).isChecked());
						rightsMap.put("ParticipantsCanDialToThemselves", ((CheckBox)findViewById(R.id.checkBoxParticipantDialOut)).isChecked());
						rightsMap.put("ParticipantsCanAnnotateContent", meetingRights.getParticipantsCanAnnotateContent());
						rightsMap.put("ParticipantsCanPrintContent", meetingRights.getParticipantsCanPrintContent());
						rightsMap.put("ParticipantsCanSaveContent", meetingRights.getParticipantsCanSaveContent());
						rightsMap.put("ParticipantsCanViewParticipantList", ((CheckBox)findViewById(R.id.checkBoxListAttendees)).isChecked());
						rightsMap.put("ParticipantsCanViewContentList", ((CheckBox)findViewById(R.id.checkBoxListContent)).isChecked());
						rightsMap.put("ParticipantsCanViewThumbnails", ((CheckBox)findViewById(R.id.checkBoxViewThumbnails)).isChecked());
						rightsMap.put("ParticipantsCanViewContentNotBeingShared", meetingRights.getParticipantsCanViewContentNotBeingShared());
						rightsMap.put("ParticipantsCanUsePublicFileTransfer", meetingRights.getParticipantsCanUsePublicFileTransfer());
						rightsMap.put("ParticipantsCanUsePrivateFileTransfer", meetingRights.getParticipantsCanUsePrivateFileTransfer());

						ANWController.getInstance().sendMeetingRights(rightsMap);	
					}
					catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
					
				}
			}); 
			setDialogNegativeButton(R.string.dialog_cancel, null);
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			inflater.inflate(R.layout.dialog_conference, (ViewGroup) findViewById(R.id.dialog_layout), true);
 
            // setup must run before tabs are added to a TabHost taken from a layout; each tab
            // shows a view already inside the inflated layout.
            th = findViewById(R.id.tabHost_conference);
	        th.setup();
	        th.setOnTabChangedListener(this);
	 
	        addTab(getString(R.string.settings_tab_communication), R.id.tab1);
	        addTab(getString(R.string.settings_tab_content), R.id.tab2);
	        
	        // The checkboxes are filled only when the rights arrive; on failure they keep the
	        // layout defaults and OK only closes the popup.
	        ANWConference.getInstance().initMeetingRights(ANWPopupActivity.this, new ANWCallbackEvent() {
				@Override public void onFinish() {
					ANWConference conf = ANWConference.getInstance();
					ANWMeetingRights meetingRights = conf.getMeetingRights();
					((CheckBox)findViewById(R.id.checkBoxPublicMessages)).setChecked(meetingRights.getParticipantsCanUsePublicChat());
					((CheckBox)findViewById(R.id.checkBoxPrivateMessages)).setChecked(meetingRights.getParticipantsCanUsePrivateChat());
					((CheckBox)findViewById(R.id.checkBoxChatModerators)).setChecked(meetingRights.getParticipantsCanChatToModerators());
					((CheckBox)findViewById(R.id.checkBoxChatPresenters)).setChecked(meetingRights.getParticipantsCanChatToPresenters());
					((CheckBox)findViewById(R.id.checkBoxParticipantDialOut)).setChecked(meetingRights.getParticipantsCanDialToThemselves());
					((CheckBox)findViewById(R.id.checkBoxListAttendees)).setChecked(meetingRights.getParticipantsCanViewParticipantList());
					((CheckBox)findViewById(R.id.checkBoxListContent)).setChecked(meetingRights.getParticipantsCanViewContentList());
					((CheckBox)findViewById(R.id.checkBoxViewThumbnails)).setChecked(meetingRights.getParticipantsCanViewThumbnails());
				}
				@Override public void onFailed() { positiveButtonListener = null; }
	        });
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}
	}
	
	/**
	 * Shown when recording has already started; OK asks the controller to change the recording
	 * type, Cancel only closes.
	 */
	private void showRecordingAlreadyStarted()
	{
		try 
		{
			currentDialog = R.id.dialog_recording;
			this.setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_recording_title);
			setDialogPositiveButton(R.string.dialog_ok,  new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					try 
					{
						ANWDebug.log(TAG, "Stop audio and start web+audio");
						ANWController.getInstance().sendAction_changeRecordingType();
					}
					catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			}); 
			
			setDialogNegativeButton(R.string.dialog_cancel, null);
			LayoutInflater inflater = LayoutInflater.from(this);		
			inflater.inflate(R.layout.dialog_recording, (ViewGroup) findViewById(R.id.dialog_layout), true);

		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Fetches the dial-in numbers and, in the success callback, picks the default country by
	 * currentDialog: dial-from-phone uses the saved dialing code, while get-called and
	 * call-attendee prefer the static last code and fall back to the saved one. A dialog still
	 * without a code takes the conference's own country code, and only a non-empty code is
	 * applied. Failure is ignored, so the form stays without a country and OK stays disabled.
	 */
	private void initDDIPhoneNumberList() 
	{
		ANWConference.getInstance().getDDIPhoneNumberList(this,new Utils.Callback() 
		{
			@Override
			public void execute(final Object result) 
			{
				String seletectedCountryCode = null;
				
				if (currentDialog == R.id.dialog_dial_from_another_phone) 
				{
					seletectedCountryCode = SharedPreferencesController.getInstance().getDialingCountryCode(ANWPopupActivity.this);
				} 
				else if (currentDialog == R.id.dialog_get_called)
				{
					if (lastCalledCountryCode != null) 
					{
						seletectedCountryCode = lastCalledCountryCode;
					} else 
					{
						seletectedCountryCode = SharedPreferencesController.getInstance().getCalledCountryCode(ANWPopupActivity.this);
					}
				}
				else if (currentDialog == R.id.dialog_call_attendee)
				{
					if (lastAttendeeCalledCountryCode != null) 
					{
						seletectedCountryCode = lastAttendeeCalledCountryCode;
					} 
					else {
						seletectedCountryCode = SharedPreferencesController.getInstance().getCallAttendeeCountryCode(ANWPopupActivity.this);
					}
				}
				
				if(ANWUtil.isEmpty(seletectedCountryCode))
				{
					seletectedCountryCode = ANWConferenceController.getInstance().getConference().getCountryCode();
				}
				if(!ANWUtil.isEmpty(seletectedCountryCode))
				{
					countrySelected(seletectedCountryCode);		
				}
			}

			@Override
			public void failed(final Object result, final Throwable exception) 
			{

			}
		});

	}
	
	/**
	 * Applies a country code to whichever form currentDialog names, then remembers it:
	 * dial-from-phone saves it to preferences, the two call forms keep it in the static fields.
	 * For dial-from-phone a code with no numbers returns early, before anything is saved.
	 */
	private void countrySelected(String id)
	{
		try 
		{
			if(currentDialog == R.id.dialog_dial_from_another_phone)
			{
				List<DDIPhoneNumber> ddiPhoneNumberList = ANWConference.getInstance().getDDIPhoneNumberFromCountryCode(id);

				if (ddiPhoneNumberList == null || ddiPhoneNumberList.size()==0) return ;
				int ddiPhoneNumberListNumber = ddiPhoneNumberList.size();
	
				Button toolFreeBtn = (Button) findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_free_button);
				Button TollBtn     = (Button) findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_button);
				// Both number buttons are hidden first, so a country lacking one kind of number
				// does not keep the previous country's button.
				toolFreeBtn.setVisibility(View.GONE);
				TollBtn.setVisibility(View.GONE);
				findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_free_button).setVisibility(View.GONE);
				findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_button).setVisibility(View.GONE);
				
				for (int i = 0; i < ddiPhoneNumberListNumber; i++) 
				{
					DDIPhoneNumber currentDDIPhoneNumber = ddiPhoneNumberList.get(i);
					
					// The dropdown label takes the country from the first number; the format uses
					// only %1$s, so the country code argument is not shown.
					if(i==0){
						((TextView)findViewById(R.id.dialog_dial_from_another_phone_step_1_country_dropdown)).setText(String.format("%1$s",currentDDIPhoneNumber.getCountry(),currentDDIPhoneNumber.getCountryCode()));
					}
					// Type "FRE" marks a toll-free number and any other type a toll number; when
					// several share a kind, the last one wins the button.
					if ("FRE".equalsIgnoreCase(currentDDIPhoneNumber.getType())) 
					{
						toolFreeBtn.setText(String.format(getString(R.string.dialog_dial_from_another_phone_2_toll_free), currentDDIPhoneNumber.getPhoneNumber()));
						toolFreeBtn.setVisibility(View.VISIBLE);
						toolFreeBtn.setTag(currentDDIPhoneNumber.getPhoneNumber());
						if (!MainService.isTablet)
							findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_free_button).setVisibility(View.VISIBLE);
					}
					else
					{
						TollBtn.setText(String.format(getString(R.string.dialog_dial_from_another_phone_2_toll), currentDDIPhoneNumber.getPhoneNumber()));
						TollBtn.setVisibility(View.VISIBLE);
						TollBtn.setTag(currentDDIPhoneNumber.getPhoneNumber());
						if (!MainService.isTablet)
							findViewById(R.id.dialog_dial_from_another_phone_step_2_toll_button).setVisibility(View.VISIBLE);
					}
				}
			}
			else if(currentDialog == R.id.dialog_get_called)
			{

				// CountryCodes.getByCode turns the code into the country object; its name goes in
				// the dropdown and its prefix in front of the number field.
				countrySelected = CountryCodes.getByCode(id);
				String country = String.format("%1$s", countrySelected.getCountryName(), countrySelected.getCountryPrefix());
				String countryPrefix = countrySelected.getCountryPrefix();
				TextView textViewSelectCountry = (TextView) findViewById(R.id.dialog_get_called_country_dropdown);
				textViewSelectCountry.setText(country);		
				TextView textViewCountryPrefix = (TextView) findViewById(R.id.dialog_get_called_number_prefix);
				textViewCountryPrefix.setText(countryPrefix);
							
				UpdateButtons();
			}
			else if(currentDialog == R.id.dialog_call_attendee)
			{
				countrySelected = CountryCodes.getByCode(id);
				
				TextView textViewSelectCountry = (TextView) findViewById(R.id.dialog_call_attendee_country_dropdown);
				textViewSelectCountry.setText(String.format("%1$s", countrySelected.getCountryName(), countrySelected.getCountryPrefix()));
				TextView textViewCountryPrefix = (TextView) findViewById(R.id.dialog_call_attendee_number_prefix);
				textViewCountryPrefix.setText(countrySelected.getCountryPrefix());
				
				if(countrySelected != null)
				{
					EditText numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_number_edit);
		        	String number = numberEdit.getText().toString();
		        	// Strips the new country's prefix from a number already typed: prefix "+44"
		        	// with typed "+447700900" leaves "7700900".
		        	if(!ANWUtil.isEmpty(number))
		        	{
		        		String countryPrefix = countrySelected.getCountryPrefix();
		        		if(number.startsWith(countryPrefix))
		        		{
		        			number = number.substring(countryPrefix.length());
		        			numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_number_edit);
				        	numberEdit.setText(number);
		        		}
		        		
		        	}
				}
				UpdateButtons();			
			}
			
			if(currentDialog == R.id.dialog_dial_from_another_phone)
			{
				SharedPreferencesController.getInstance().setDialingCountryCode(this, id);
			}
			else if(currentDialog == R.id.dialog_get_called)
			{
				lastCalledCountryCode = id;
			}
			else if(currentDialog == R.id.dialog_call_attendee)
			{
				lastAttendeeCalledCountryCode = id;
			}
		}
		catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Enables OK on the get-called and call-attendee forms only when the selected country has a
	 * non-empty prefix id and the number field is not empty; other dialogs are untouched.
	 */
	private void UpdateButtons()
	{
		try
		{
			if (currentDialog == R.id.dialog_get_called)
			{
				String countryCode = "";
				if(countrySelected != null)
				{
					countryCode = countrySelected.getCountryPrefixID();
				}
				EditText numberEdit = (EditText)findViewById(R.id.dialog_get_called_number_edit);
				String phoneNumber = numberEdit.getText().toString();
				
				if (countryCode == null || countryCode.equals("") || phoneNumber == null || phoneNumber.equals(""))
				{
					setEnabledPositiveButton(false);
				}
				else
				{
					setEnabledPositiveButton(true);
				}
			}
			else if (currentDialog == R.id.dialog_call_attendee)
			{
				String countryCode = "";
				if(countrySelected != null)
				{
					countryCode = countrySelected.getCountryPrefixID();
				}
				EditText numberEdit = (EditText)findViewById(R.id.dialog_call_attendee_number_edit);
				String phoneNumber = numberEdit.getText().toString();
				
				if (countryCode == null || countryCode.equals("") || phoneNumber == null || phoneNumber.equals(""))
				{
					setEnabledPositiveButton(false);
				}
				else
				{
					setEnabledPositiveButton(true);
				}
			}
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Sends a disconnect for every user with "*" or for the own web user only, then closes.
	 */
	private void disconnectUser(boolean disconnectAll)
	{
		try 
		{
			if (disconnectAll)
			{
				ANWController.getInstance().sendAction_userControlsDisconnect("*");						
			}
			else
			{
				ANWController.getInstance().sendAction_userControlsDisconnect(ANWConferenceController.getInstance().getMyWebUserId());
			}
			
			finish();
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	
	/**
	 * Asks to leave the conference. OK returns RESULT_OK with action "1" or "0" from the
	 * disconnect-all box, which the opener's onActivityResult passes to disconnectUser; the box is
	 * hidden for non-moderators.
	 */
	private void showDialogConfirmExit()
	{
		try
		{
			setDialogTitle(R.string.dialog_confirm_exit_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_exit, (ViewGroup) findViewById(R.id.dialog_layout), true);

			final CheckBox dialogOptionDisconnectAll = (CheckBox) dialogView.findViewById(R.id.dialog_exit_disconnect_all);
			if(!ANWConference.getInstance().userIsModerator())
			{
				dialogOptionDisconnectAll.setVisibility(View.GONE);
			}
			final ANWPopupActivity activityRef = this;
			setDialogPositiveButton(R.string.dialog_ok, (v) -> 
							{
								try 
								{
									activityRef.setResult(Activity.RESULT_OK, new Intent(dialogOptionDisconnectAll.isChecked() ? "1" : "0"));
								} catch (Exception e) 
								{
									ANWDebug.log(TAG, e);
								}
							});
			setDialogNegativeButton(R.string.dialog_cancel, (v) -> {
						try 
						{
							activityRef.setResult(Activity.RESULT_CANCELED);
						} catch (Exception e) 
						{
							ANWDebug.log(TAG, e);
						}
					
							});

		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString(),ANWDebug.eSeverityType.ERROR);
		}
	}
	
	/**
	 * Confirms disconnecting another user. On OK the user is looked up by id, its audio leg is
	 * disconnected first when it has an audio id, and then its web user.
	 */
	private void showDialogConfirmDisconnectUser(final String userID )
	{
		try
		{
			setDialogTitle(R.string.dialog_confirm_exit_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_exit, (ViewGroup) findViewById(R.id.dialog_layout), true);

			final TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_exit_text);
			dialogText.setText(R.string.dialog_confirm_disconnect_user);
			final View dialogOptionDisconnectAll = dialogView.findViewById(R.id.dialog_exit_disconnect_all);
			dialogOptionDisconnectAll.setVisibility(View.GONE);

		
			setDialogPositiveButton(R.string.dialog_ok, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
						participant = (ANWUser) ANWConferenceController.getInstance().getUserById(userID);
						if (!ANWUtil.isEmpty(participant.getAudioUserID()))
						{
							ANWDebug.log(TAG, "DECO AUDIO");
							ANWController.getInstance().sendAction_userControlsDisconnect(participant.getAudioUserID());	
						}
						
						ANWDebug.log(TAG, "DECO WEB");
						ANWController.getInstance().sendAction_userControlsDisconnect(participant.getUserID());						
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			});
			setDialogNegativeButton(R.string.dialog_cancel, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
						ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			});


		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString(),ANWDebug.eSeverityType.ERROR);
		}
	}
	
	/**
	 * Lists users that can receive a private chat and returns the chosen user's id as the result
	 * action. Private chat permission is checked again at tap time; if refused, a toast shows and
	 * the popup stays open.
	 */
	private void showDialogOpenPrivateChat()
	{
		try {
			ANWConference conf = ANWConferenceController.getInstance().getConference();
			setDialogTitle(R.string.dialog_open_private_chat_title);
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
					} catch (Exception e) {
						ANWDebug.log(TAG, e);
					}
				}
			});

			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_list, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);

			list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					ANWParticipantAdapter adapter = (ANWParticipantAdapter)arg0.getAdapter();
					ANWUser item = adapter.getItem(position);
					if(ANWChatUtil.PrivateChatAllowed())
					{
						// The user id travels as the Intent action, as with the other
						// result-returning popups.
						Intent intent = new Intent(item.getUserID());
						ANWPopupActivity.this.setResult(Activity.RESULT_OK, intent);
						ANWPopupActivity.this.finish();
					}
					else
					{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.chat_panel_privatechatnotallowed, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
					}
				}
			});

			if(conf.getParticipantsList() != null)
			{
				// Copied so the removals below never change the conference's own list.
				List participantsList = new ArrayList<>(conf.getParticipantsList());
				final String myUserId = conf.getMyWebUserId();
				// Walks the copy backwards so removals do not shift the entries still to visit.
				// Every user is dropped when private chat is off for a plain participant;
				// otherwise the own user and users with a phone number are removed. Example: with
				// self, one phone user and two web users, the two web users remain.
				for (int p = participantsList.size() - 1; p >= 0; p--)
				{
					final ANWUser user = (ANWUser) participantsList.get(p);
					boolean remove = false;
					if(!conf.getMeetingChatRights().isPrivateChatAllowed() && conf.userIsParticipant())
						remove = true;
					//if it's myself or it's an audio user
					if (myUserId.equals(user.getUserID()) || !ANWUtil.isEmpty(user.getPhone()))
						remove = true;
					if(remove)
						participantsList.remove(user);
				}
				ANWParticipantAdapter participantAdapter = new ANWParticipantAdapter(this, true, participantsList);
				participantAdapter.setParticipantModel(participantsList);
				list.setAdapter(participantAdapter);
			}

		} catch (Exception e) {
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	private void askForExit()
	{
		try 
		{
			Intent i = new Intent(this, ANWPopupActivity.class);
			i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_confirm_exit);
			this.startActivityForResult(i, R.id.dialog_confirm_exit);		
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Offers invite by phone (item 0) and by email (item 1) as ANWRightUtil allows, building one-
	 * or two-item lists so the tapped position maps to the right action. With neither right only
	 * the locked message shows.
	 */
	private void showDialogInviteAttendee()
	{
		try
		{
			boolean dialoutDisabled = ANWConference.getInstance().dialoutIsDisabled();
			ANWConference.getInstance().isLockState();
			
			ANWDebug.log(TAG, "DIALOUT DISABLE = " + dialoutDisabled);

			setDialogTitle(R.string.dialog_invite_an_attendee_title);
			
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() 
	        { 
	        			public void onClick(View v) 
	        			{
	        				try 
	        				{
	        					ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
	        				} catch (Exception e) 
	        				{
	        					ANWDebug.log(TAG, e);
	        				}
	        			}
	        		}); 
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(R.layout.dialog_list, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);
			
			String[] tmpOptions = getResources().getStringArray(R.array.dialog_invite_an_attendee_options);
			final String[] options1 = {tmpOptions[1]};
			final String[] options2 = {tmpOptions[0]};
			
			
			if(ANWRightUtil.showInvitebyphone())
			{
				if(ANWRightUtil.showInvitebyemail())
				{
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, tmpOptions);
					list.setAdapter(adapter);
						
					list.setOnItemClickListener(new OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
						{          
							// In the two-item list every tap is ignored while dial-out is
							// disabled, email included.
							if (!dialoutDisabled)
							{
								if(position == 0)
								{
									showDialogCallAttendee();
								}
								else if (position == 1 && !dialoutDisabled)							 	
								{
									createEmailInvitation();
								}
							}
						}
					});
				}
				else
				{
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options2);
					list.setAdapter(adapter);
						
					list.setOnItemClickListener(new OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
						{          
							if(position == 0)
							{
								showDialogCallAttendee();
							}
						}
					});
				}
			}
			else if(ANWRightUtil.showInvitebyemail())
			{

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_text_row, R.id.list_text_row, options1);
				list.setAdapter(adapter);
					
				list.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
					{          
						if(position == 0)
						{
							createEmailInvitation();
						}
					}
				});
			}
			else
			{
				ANWController.getInstance().showMessage(this, R.string.dialog_dial_status_locked);
			}			
		}
		catch (Resources.NotFoundException e) 
		{
			ANWDebug.log(TAG, e.toString());
		}	
	}
	
	/**
	 * Shows a progress dialog while the invitation mail is prepared. If sendEmail reports failure,
	 * a connection-error toast shows and the progress dialog is hidden with the same number it was
	 * shown with; on success it stays until onInvitationMailReady hides it.
	 */
	private void createEmailInvitation()
	{
		try 
		{
			ANWProgressDialog.getInstance.showProgressDialog(context, context.getString(R.string.mail_creation), 6548, null);
			boolean success = ANWInvitationController.getInstance().sendEmail();
			if (!success) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.login_conf_connection_error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				ANWProgressDialog.getInstance.hideProgressDialog(6548);
			}
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}

	/**
	 * Shows a rename field prefilled with the user's current name. OK looks the user up again by
	 * id at tap time and passes the typed name to updateUserName.
	 */
	private void showDialogUpdateUserName(final String userID)
	{
		try
		{
			setDialogTitle(R.string.dialog_rename_user_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View dialogView = inflater.inflate(R.layout.dialog_rename, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final EditText nameEdit = (EditText) dialogView.findViewById(R.id.dialog_edit);
			final String userName = ANWConference.getInstance().getUserName(userID, this.context);
			nameEdit.setText(userName);
			
			
			setDialogNegativeButton(R.string.dialog_cancel, new View.OnClickListener() 
	        { 
	        			public void onClick(View v) 
	        			{
	        				try 
	        				{
	        					ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
	        				} catch (Exception e) 
	        				{
	        					ANWDebug.log(TAG, e);
	        				}
	        			}
	        	}); 
			setDialogPositiveButton(R.string.dialog_ok, new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
						participant = (ANWUser) ANWConferenceController.getInstance().getUserById(userID);
						EditText nameEdit = (EditText) dialogView.findViewById(R.id.dialog_edit);
						String name = nameEdit.getText().toString();
						updateUserName(name);
					}
					catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
	        	});
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}	
	}
	
	/**
	 * Ignores an empty name; otherwise it updates the local user object and sends the rename order
	 * to the server. participant must already be set.
	 */
	private void updateUserName(String name)
	{
		try
		{
			if(!ANWUtil.isEmpty(name))
			{
				participant.setUserName(name);
				ANWController.getInstance().sendAction_userControlsRename(participant.getUserID(), name);
			}
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	 
	/**
	 * Shows the given text, which onCreate takes from the Intent action, with a single OK.
	 */
	private void showDialogCompatibilityCheck(String text)
	{
		try
		{
			setDialogTitle(R.string.dialog_compatibility_check_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_text, (ViewGroup) findViewById(R.id.dialog_layout), true);

			final TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
			dialogText.setText(text);
			setDialogNeutralButton(R.string.dialog_ok, null);		
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}	
	}

	
	
	/**
	 * Reloads the chat and rebuilds the chat panel. The permission used depends on the chat's
	 * target: an empty user id means public chat, then moderators, presenters, or a private user.
	 * When denied, the input gets a matching hint, is cleared and disabled along with the send
	 * button; when allowed, the IME send action posts the text. Messages then refresh in the
	 * shared adapter and the list scrolls to its end.
	 */
	private void updateChatScreen(View DialogChatTablet, boolean publicMessage)
	{
		try 
		{
			chat = ANWConference.getInstance().getChat("", null, null, false, false, false);
			
			if(chat == null)
				return;
		
			ListView list = (ListView) DialogChatTablet.findViewById(R.id.chat_message_list);
			EditText sendMessageField = (EditText) DialogChatTablet.findViewById(R.id.chat_panel_edit_message);
			Button sendMessageButton = (Button) DialogChatTablet.findViewById(R.id.chat_panel_send_button);
			
        	boolean chatAllowed = true;

			if(chat.getUserID().equals(""))
				chatAllowed = ANWChatUtil.PublicChatAllowed();
			else if(chat.isToModerators())
				chatAllowed = ANWChatUtil.ChatToModAllowed();
			else if(chat.isToPresenters())
				chatAllowed = ANWChatUtil.ChatToPreAllowed();
			else
				chatAllowed = ANWChatUtil.PrivateChatAllowed();
		
        	if (!chatAllowed)
        	{
				// The hint wording follows the publicMessage argument, not the chat type tested
				// above.
				if(sendMessageField != null)
				{
		            // Public chat
		        	if(publicMessage)
					{
			            sendMessageField.setHint(R.string.chat_panel_publicchatnotallowed);
					}
		            // Private chat
		        	else
					{
						sendMessageField.setHint(R.string.chat_panel_privatechatnotallowed);
					}
		            sendMessageField.getEditableText().clear();
		            sendMessageField.setEnabled(false);
		  
					if(sendMessageButton != null)
					{
						sendMessageButton.setEnabled(false);
					}
				}
				
        	}
        	else
        	{
	            if(sendMessageField != null){
	                sendMessageField.setHint(R.string.chat_panel_hint);
	            }
	            
	            sendMessageField.setEnabled(true);
	            
	            if(sendMessageButton != null){
	            	sendMessageButton.setEnabled(true);
	            }

	            sendMessageField.setOnEditorActionListener(new TextView.OnEditorActionListener() { 				
					@Override
					public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {							
						// A send action on empty text is still reported handled, so the keyboard
						// action is consumed without sending.
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND){
							if(sendMessageField.getText().length()>0){
								sendMessage(DialogChatTablet);
							}
							handled = true;
						}
						return handled;
					}
				});
        	}
        	
        	if(adapterChat == null)
        	{
        		adapterChat = new ANWChatAdapter(this);
            	list.setAdapter(adapterChat);
        	}
        	
        	adapterChat.updateMessageModel( chat.getMessages());
   	        
        	if(list != null)
        	{
	            if(list.getVisibility()==View.VISIBLE)
	            {
					if(list.getCount()>0){
						
						// The scroll is posted so it runs after the list has laid out the new
						// messages.
						list.post(new Runnable() {
							
							@Override
							public void run() {
								try{
								list.smoothScrollToPosition(list.getCount());
								}catch(Exception e){
									ANWDebug.log(TAG, e);
								}
							}
						});
	            	}
	            }
        	}
        	

		} catch (Exception e) 
		{
			ANWDebug.log(TAG,e);
		}

	}
	
	/**
	 * Hosts the chat panel inside the popup frame and fills it through updateChatScreen; OK only
	 * closes.
	 */
	private void showDialogTabletChat(boolean publicMessage)
	{
		try 
		{
			setDialogTitle(R.string.dialog_compatibility_check_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.chat_panel, (ViewGroup) findViewById(R.id.dialog_layout), true);
			if(dialogView == null)
				return;
		

			updateChatScreen( dialogView,  publicMessage);

			setDialogNeutralButton(R.string.dialog_ok, null);		
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}	
	}
	
	/**
	 * Sends the typed text to the target of the current chat type, checking the matching
	 * permission again; a refused send shows a message instead. The field is then cleared and the
	 * panel refreshed whether or not the message went out.
	 */
	private void sendMessage(View v)
	{		
		try
		{
			ANWController controller = ANWController.getInstance();
	
			EditText messageToSend_TW = (EditText) v.findViewById(R.id.chat_panel_edit_message);
	        
			if(messageToSend_TW.getText().length() > 0)
			{
				
			
				switch(chat.getchatType())
		        {
		            case PublicChat:
		            {
		            	if(ANWChatUtil.PublicChatAllowed())
		            	{
				        	controller.sendAction_sendChatPublic(messageToSend_TW.getText().toString());
		            	}
		            	else
		            	{
		            		controller.showMessage(this,R.string.chat_panel_publicchatnotallowed);
		            	}
		            	
		                break;
		            }
		            case ChattoModerator:
		            {
		            	if(ANWChatUtil.ChatToModAllowed())
		            	{
				        	controller.sendAction_sendChatPrivate(chat.getUserID(),messageToSend_TW.getText().toString(),chat.isToModerators(),chat.isToPresenters());
		            	}
		            	else
		            	{
		            		controller.showMessage(this,R.string.chat_panel_privatechat_toMod_notallowed);
		            	}
		            	
		                break;
		            }
		            case ChattoPresenter:
		            {
		            	if(ANWChatUtil.ChatToPreAllowed())
		            	{
				        	controller.sendAction_sendChatPrivate(chat.getUserID(),messageToSend_TW.getText().toString(),chat.isToModerators(),chat.isToPresenters());
		            	}
		            	else
		            	{
		            		controller.showMessage(this,R.string.chat_panel_privatechat_toPre_notallowed);
		            	}
		            	
		                break;
		            }
		            case ChattoSomeone:
		            {
		            	if(ANWChatUtil.PrivateChatAllowed())
		            	{
				        	controller.sendAction_sendChatPrivate(chat.getUserID(),messageToSend_TW.getText().toString(),chat.isToModerators(),chat.isToPresenters());
		            	}
		            	else
		            	{
		            		controller.showMessage(this,R.string.chat_panel_privatechatnotallowed);
		            	}	            	
		                break;
		            }
		            default: 
		            	break;
		        }
				
				messageToSend_TW.setText(R.string.empty_string);
				updateChatScreen( v,  true);
	        }
	        
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
		}
       
	}

	/**
	 * Lists only the countries with dial-in numbers for this conference; the tapped country's code
	 * goes back as the result action to onActivityResult.
	 */
	public final void showDialogChooseCountryDDI()
	{
		try
		{
			setDialogTitle(R.string.dialog_choose_country_title);
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() 
	        	{ 
        			public void onClick(View v) 
        			{
        				try 
        				{
        					ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
        				} catch (Exception e) 
        				{
        					ANWDebug.log(TAG, e);
        				}
        				
        			}
        		});
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(
					R.layout.dialog_list,
					(ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);
			final CountryListAdapter adapter = new CountryListAdapter(this, ANWConferenceController.getInstance().getConference().getListCountryCodesForDialIn(), R.layout.dialog_list_text_row);
			list.setAdapter(adapter);
				
			final ANWPopupActivity sel = this;
			list.setOnItemClickListener( (arg0, arg1, position, arg3) -> {          
						ANWDebug.log(TAG, "Click on " + adapter.getItem(position).getCountryName());
						Intent intent = new Intent(adapter.getItem(position).getCountryCode());
						sel.setResult(Activity.RESULT_OK, intent);
						sel.finish();
					});
			
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}

	/**
	 * Lists every known country for the call-back and call-attendee forms and returns the tapped
	 * country's code as the result action.
	 */
	public final void showDialogChooseCountry()
	{
		try
		{
			setDialogTitle(R.string.dialog_choose_country_title);
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() 
	        	{ 
	    			public void onClick(View v) 
	    			{
	    				try 
	    				{
	    					ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
	    				} catch (Exception e) 
	    				{
	    					ANWDebug.log(TAG, e);
	    				}
	    				
	    			}
	    		});
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(
					R.layout.dialog_list,
					(ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);
			final CountryListAdapter adapter = new CountryListAdapter(this, CountryCodes.getListCountryCodes(), R.layout.dialog_list_text_row);
			list.setAdapter(adapter);
				
			list.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
				{          
					ANWDebug.log(TAG, "Click on " + adapter.getItem(position).getCountryCode());
					Intent intent = new Intent(adapter.getItem(position).getCountryCode());
					ANWPopupActivity.this.setResult(Activity.RESULT_OK, intent);
					ANWPopupActivity.this.finish();
				}
			});
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Opens the rename popup for the current participant; the new name comes back in
	 * onActivityResult and goes to updateUserName.
	 */
	public final void clickOnParticipantName(View v)
	{
		try 		
		{
			Intent i = new Intent(this, ANWPopupActivity.class);
			i.putExtra(EXTRA_DIALOG_ID, R.id.dialog_update_username);
			i.putExtra(EXTRA_DIALOG_PARTICIPANT_USER_ID, participant.getUserID());
			this.startActivityForResult(i, R.id.dialog_update_username);
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}
	
	/**
	 * Refreshes the VoIP panel's mute key. It acts only in the VoIP dialog, and only when the
	 * update is for everyone (null) or for the own web or audio user. The own audio user is found
	 * from the web user's audio id, and the user it points to by its own audio id supplies the
	 * muted flag; any missing link shows mute as not pushed.
	 */
	private void updateUser(String userId)
	{
		if(currentDialog == R.id.dialog_voip)
		{
				ANWConference conf = ANWConferenceController.getInstance().getConference();
				ANWUser webUser = (ANWUser)conf.getMyWebUser();
				
				if(webUser == null)
				{
					return;
				}
				
				if( userId == null || userId.equals(webUser.getUserID()) || userId.equals(webUser.getAudioUserID()))
				{
	                ANWUser audioUser = (ANWUser)conf.getUserWithAudioID(webUser.getAudioUserID());
	                ANWUser voipUser = (ANWUser)conf.getUserById( audioUser != null ? audioUser.getAudioUserID () : null);
					
	                setDialogGetCalledVoipUiState("muteButtonPushedState", (voipUser != null ? voipUser.isMuted() : false) );
				}
		}
	}
	
	/**
	 * Lists the conference's content bank files; a tap asks the controller to upload that file by
	 * id and closes, which also closes the sharing popup that opened this one.
	 */
	private void showDialogContentBank()
	{
		try 
		{
			this.setContentView(R.layout.dialog_layout);
			setDialogTitle(R.string.dialog_content_bank);
			
			setDialogNeutralButton(R.string.dialog_cancel, new View.OnClickListener() 
		    { 
		    			public void onClick(View v) 
		    			{
		    				try 
		    				{
		    					ANWPopupActivity.this.setResult(Activity.RESULT_CANCELED);
		    				} catch (Exception e) 
		    				{
		    					ANWDebug.log(TAG, e);
		    				}
		    			}
		    		}); 
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			View dialogView = inflater.inflate(R.layout.dialog_list, (ViewGroup) findViewById(R.id.dialog_layout), true);
			final ListView list = (ListView) dialogView.findViewById(R.id.dialog_list);

			ANWContentBankAdapter adapter = new ANWContentBankAdapter(this, ANWConference.getInstance().getContentBankFiles());

			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) 
				{

					ANWContentBankAdapter adapter = (ANWContentBankAdapter)arg0.getAdapter();
					ANWContentBank item = adapter.getItem(position);
					ANWDebug.log(TAG, "Click on " + item.getFileTitle());
					ANWController.getInstance().uploadFromContentBank(context, item.getId());
					finish();
				}
			});			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e.toString());
		}
	}

	
	
	/**
	 * Edits the server, MWP and STUN URLs and the video-stats flag stored in shared preferences.
	 * Values are read when OK is tapped and saved as typed; Cancel discards them.
	 */
	private void showDialogSettings()
	{
		try 
		{
		
			currentDialog = R.id.dialog_settings;
			this.setContentView(R.layout.dialog_layout);
			setVersionNumber();
			setDialogTitle(R.string.dialog_settings_title);
			
			LayoutInflater inflater = LayoutInflater.from(this);		
			inflater.inflate(R.layout.dialog_settings, (ViewGroup) findViewById(R.id.dialog_layout), true);

			SharedPreferencesController sharedPreferences = SharedPreferencesController.getInstance();
			final String url = sharedPreferences.getServerUrl(this);
			final String mwpUrl = sharedPreferences.getMWPServerUrl(this);
			final String stunUrl = sharedPreferences.getStunServerUrl(this);
			final boolean showVideoStatsChecked = sharedPreferences.getShowVideoStatsChecked(this);
			
			final EditText urlEdit = (EditText)findViewById(R.id.dialog_settings_url_edit);
        	urlEdit.setText(url);

			final EditText mwpUrlEdit = (EditText)findViewById(R.id.dialog_settings_mwpurl_edit);
			mwpUrlEdit.setText(mwpUrl);
			
			final EditText stunUrlEdit = (EditText)findViewById(R.id.dialog_settings_stunUrl_edit);
			stunUrlEdit.setText(stunUrl);

			final CheckBox showVideoStats = (CheckBox) findViewById(R.id.dialog_settings_show_vision_video_stats_checkbox);
			showVideoStats.setChecked(showVideoStatsChecked);
			
			setDialogNegativeButton(R.string.dialog_cancel, null); 

			setDialogPositiveButton(R.string.dialog_ok,  new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
			    		String urlStr = urlEdit.getText().toString();
			    		String mwpUrlStr = mwpUrlEdit.getText().toString();
			    		String stunUrlStr = stunUrlEdit.getText().toString();
			    		boolean statsChecked = showVideoStats.isChecked();
	                   
	                    ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.save_settings);
	                    
			    		SharedPreferencesController sharedPreferences = SharedPreferencesController.getInstance();

			    		sharedPreferences.setServerUrl(ANWPopupActivity.this,urlStr);
			    		sharedPreferences.setMWPServerUrl(ANWPopupActivity.this,mwpUrlStr);
			    		sharedPreferences.setStunServerUrl(ANWPopupActivity.this,stunUrlStr);
			    		sharedPreferences.setShowVideoStatsChecked(ANWPopupActivity.this,statsChecked);
						
					} catch (Exception e) 
					{
						ANWDebug.log(TAG, e);
					}
				}
			});
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}
	}
	
	/**
	 * Shows the app's versionName from the package manager; a lookup failure is only logged.
	 */
	private void setVersionNumber()
	{
		try 
		{
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			TextView versionNumber = (TextView) findViewById(R.id.version_number);
			versionNumber.setText(versionName);
			
		} catch (Exception e) 
		{
			ANWDebug.log(TAG, e);
		}	
	}
	
	
	/**
	 * Adds a tab whose tag is its title and whose content is a view id of the inflated layout; th
	 * must already be set up.
	 */
	private void addTab(String title, int content) {
        View tabView = createTabView(this.getBaseContext(), title);
        TabHost.TabSpec tabSpec = th.newTabSpec(title);
        tabSpec.setIndicator(tabView);
        tabSpec.setContent(content);
        th.addTab(tabSpec);
    }
	
	/**
	 * Hands the user id to ANWPopupHandler, which runs updateUser on the thread that created it in
	 * onCreate. Forwarding needs a conference with a user list, the handler and listeningIUOrder.
	 */
	@Override
	public void onUserUpdated(final Bundle data) {
		ANWController.getInstance();
		ANWConference conf = ANWConference.getInstance();
		final String userId = (String)data.get("userId");
		final boolean withUsersList = conf.withUsersList();
		if(withUsersList && handlerPopupGUI!=null && listeningIUOrder)
		{
				Message msg = Message.obtain(handlerPopupGUI, R.id.UserInsertUpdate);
				msg.obj = userId;
				handlerPopupGUI.sendMessage(msg);
		}
	}

	@Override
	public void onUserUpdatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onUserPropertyChange(Bundle data) { }

	@Override
	public void onUserPropertyChangePreCall(com.sydabex.anywhere.service.MainService service, Bundle data) {	}

	@Override
	public void onMergeUser(Bundle data) {	}
	
	@Override
	public void onMergeUserPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) {}

	@Override
	public void onParticipantAdded(Bundle data) { }

	@Override
	public void onParticipantAddedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onParticipantLeave(Bundle data) { }

	/**
	 * Posts the leaving user's id so a participant popup about that user can close through the
	 * handler.
	 */
	@Override
	public void onParticipantLeavePreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { 
		if(handlerPopupGUI != null)
		{
			String userid = (String)data.get("userId");
			Message msg = Message.obtain(handlerPopupGUI, R.id.CloseParticipantView);
			msg.obj = userid;
			handlerPopupGUI.sendMessage(msg);
		}
	}

	@Override
	public void onConferenceLockUpdated(Bundle data) { }

	@Override
	public void onConferenceLockUpdatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onConferenceMuteUpdated(Bundle data) { }

	@Override
	public void onConferenceMuteUpdatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onConferenceOnHoldUpdated(Bundle data) {	}

	@Override
	public void onConferenceOnHoldUpdatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onConnectionStateOnConnected(Bundle data) { }

	@Override
	public void onConnectionStateOnConnectedPreCall(com.sydabex.anywhere.service.MainService service,Bundle data) { }

	@Override
	public void onConnectionStateDisconnectedOnEnd(Bundle data) { }

	@Override
	public void onConnectionStateDisconnectedOnEndPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onConnectionStateDisconnectedOnBegin(Bundle data) { }

	/**
	 * Closes the popup as soon as the connection starts to drop.
	 */
	@Override
	public void onConnectionStateDisconnectedOnBeginPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) {
		finish();
	}

	@Override
	public void onConnectionStateOnResumedConnection(Bundle data) { }

	@Override
	public void onConnectionStateOnResumedConnectionPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }
	
	@Override
	public void onConnectionStateOnLostConnection(Bundle data) {}
	
	@Override
	public void onConnectionStateOnLostConnectionPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle data) {
		
	}

	@Override
	public void onConferenceRecordingUpdated(Bundle data) { }

	@Override
	public void onConferenceRecordingUpdatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onConferenceOnPropertyChange(Bundle data) {	}
	
	@Override
	public void onConferenceOnPropertyChangePreCall(com.sydabex.anywhere.service.MainService service, Bundle data) {}

	@Override
	public void onPairingCodeUpdated(Bundle data) {	}
	
	@Override
	public void onPairingCodeUpdatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) {}

	@Override
	public void onConferenceCreated(Bundle data) { }

	@Override
	public void onConferenceCreatedPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) {	}

	@Override
	public void onInvitationLinkReady(Bundle data) { }

	@Override
	public void onInvitationLinkReadyPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }

	@Override
	public void onInvitationMailReadyPreCall(com.sydabex.anywhere.service.MainService service, Bundle data) { }
	
	/**
	 * Hides the progress shown by createEmailInvitation, then offers an email chooser with the
	 * subject and body from the event and no preset recipients, and closes the popup.
	 */
	@Override
	public void onInvitationMailReady(final Bundle data) {
		ANWProgressDialog.getInstance.hideProgressDialog(6548);	
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
		intent.putExtra(Intent.EXTRA_SUBJECT, data.getString("subject"));
		intent.putExtra(Intent.EXTRA_TEXT, data.getString("body"));
		this.startActivity(Intent.createChooser(intent, "Select email application"));
		finish();
	}

	@Override
	public void onTabChanged(String tabId) { }

	public void onClickChatPanel(View v) {
	}

	public final void onClickParticipantPanel(View v)
	{		
	}

	public void closeVoipPanel() {
	}
	
	private class ANWParticipantHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			try{
				if(msg.what == R.id.CloseActionsViews)
				{
					closeActionsViews();
				}
				else if(msg.what == R.id.CloseParticipantView)
				{
					if(msg.obj != null)
					{
						closeParticipantView((String)msg.obj);
					}
					else
					{
						closeParticipantView();
					}
				}
			}catch(Exception e){
				ANWDebug.log(TAG, e);
			}
			super.handleMessage(msg);			
		}
	}
	
	/**
	 * Runs queued orders on the handler's thread: user updates refresh the mute key, a VoIP
	 * disconnection closes the popup, and the two close orders call the matching close methods; a
	 * close message without a user id skips the user match.
	 */
	private class ANWPopupHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			try{
	    		if (msg.what == R.id.UserInsertUpdate){
					String id = (String)msg.obj;
					updateUser( id );
				} 
	        	else if(msg.what == R.id.VoipDisconnection) {
	        		finish();
	        	}
	        	else if(msg.what == R.id.CloseActionsViews) {
	        		closeActionsViews();
	        	}
	        	else if(msg.what == R.id.CloseParticipantView) {
	        		if(msg.obj != null)
	        			closeParticipantView((String)msg.obj);
	        		else
	        			closeParticipantView();
	        	}

			}catch(Exception e){
				ANWDebug.log(TAG, e);
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Receives controller orders. Only voipDisconnected and closeActionsViews are forwarded to the
	 * handler, and androidAppStopped closes the popup directly; the other orders do nothing here.
	 */
	private class ANWPopupActivityOrderListeners implements ANWOrdersListener{


		@Override
		public void voipDisconnected() {
			if(ANWPopupActivity.this.handlerPopupGUI != null)
				ANWPopupActivity.this.handlerPopupGUI.sendEmptyMessage(R.id.VoipDisconnection);			
		}

		@Override
		public void closeOpenedItems() {
			
		}

		@Override
		public void closeActionsViews() {
			if(handlerPopupGUI != null){
				handlerPopupGUI.sendEmptyMessage(R.id.CloseActionsViews);
			}
		}
		

		@Override
		public void chatNewMessage(String userID, String chatMessage, String privateUserId,	String privateUserName, boolean fromMe, boolean privateBroadcast, boolean publicBroadcast) {	}
		@Override
		public void chatPrivate(String userID, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) { }

		@Override
		public void chatClearMessages() { }

		@Override
		public void showJoinCall() { }

		@Override
		public void getNextScriptSet() { }

		@Override
		public void showRecording() { }

		@Override
		public void conferenceRecordingStateUpdated(int recordingState, int recordingType) { }

		@Override
		public void loginResultBadCredentials() { }

		@Override
		public void loginResultConferenceNotOpened() { }

		@Override
		public void compatibilityCheckedError(String content) { }

		@Override
		public void voipStart(String userID, String protocol, String server, String token, String serverID) { }

		@Override
		public void loginResultConnectionProblem() { }

		@Override
		public void videoPause(String userID) { }

		@Override
		public void videoPicture(String userID,ImageController.BitmapWithKey image, Boolean imageLate) { }

		@Override
		public void videoStart(String userID, String protocole, String serverAddr, String tokenID, String extraOptions, String mainSpeakerBandwidth,String secondarySpeakersBandwidth, String hiddenUsersBandwidth, String framesPerSecond, String width, String height) { }

		@Override
		public void videoStopped(String userID) { }

		@Override
		public void androidAppStopped() { 
			finish();
		}

		@Override
		public void documentSharingSlideChanged() { }

		@Override
		public void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean isLocal) { }

		@Override
		public void documentSharingAnnotationDeleted(String annotationID, String contentID) { }

		@Override
		public void documentSharingThumbnailAdded() { }

		@Override
		public void documentSharingThumbnailUpdated() { }

		@Override
		public void conferenceRightsUpdated(ANWChatRights chatRights,int viewingRights, boolean disableDialOut) { }

		@Override
		public void requestProgress(int progress, int contentLength, boolean isUpload) { }

		@Override
		public void requestFinish(boolean isUpload) { }
		
		@Override
		public void cameraPreviewCallback(Bitmap bmp) { }
		
	}

}
