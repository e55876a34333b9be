package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWDebug.eSeverityType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ANWParticipantAdapter extends BaseAdapter
{
	private static final String	TAG = "ANW_ParticipantAdapter";
	private boolean				allVisible;
	private List<ANWUser>   	participants;
	private LayoutInflater		inflater;
	private Activity			context;
	private boolean				chat;

	ANWParticipantAdapter(Activity ctx, boolean isChat, List<ANWUser> data)
	{
		participants	= data;
		inflater		= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows start fully visible until setAllVisible changes it.
		allVisible		= true;
		context			= ctx;
		chat			= isChat;
	}


	public boolean isAllVisible()
	{
		return allVisible;
	}

	public final void setAllVisible(boolean visible)
	{
	  allVisible=visible;
	}

	public final void setParticipantModel(List<ANWUser> users)
	{
		// Sorts the caller's list in place and keeps that same list object, so later changes to it
		// show up here.
		Collections.sort(users, ANWParticipantComparator.COMPARATOR);
		participants=users;
	}

	@Override
	public int getCount()
	{
		int nSize = 0;

    	// A null list shows as zero rows.
    	if(participants!=null)
    		nSize = participants.size();
		
		return nSize;
	}

	@Override
	public ANWUser getItem(int position)
	{
		ANWUser item = null;

    	// An out-of-range position or a null list is logged and yields null instead of throwing.
    	try
    	{
    		item = participants.get(position);
    	}
    	catch(Exception ex)
		{
			Log.e(TAG, "" + ex);
		}

    	return item;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Wraps the start so that a failing start is only logged.
	 */
	private Runnable startIconAnimationRunnable(final AnimationDrawable frameAnimation)
	{
		return () ->
		{
			try
			{
				frameAnimation.start();
			}
			catch(Exception e)
			{
				ANWDebug.log(TAG, e);
			}
		};
	}

	/**
	 * This method resolves the user to display.
	 * It filters the right user and possibly returns this user or null.
	 *
	 * @param position - the position of the user in the list
	 *
	 * @return The user that is to be displayed or null.
	 */
	private ANWUser	GetParticipant(int position)
	{
		ANWUser user = null;

		try
		{
			// This is the initiating user
			user = getItem(position);

			// The user counts as audio-only when its own id equals its audio id. With an empty
			// audio id the flag keeps whatever value it had. A null user from getItem lands in the
			// catch and yields null.
			if(ANWUtil.isEmpty(user.getAudioUserID()) == false)
				user.setAudioOnly(user.getUserID().equals(user.getAudioUserID()));
		}
		catch(Exception ex)
		{
			Log.e(TAG, "" + ex);
			user = null;
		}

		return user;
	}

	/**
	 * This method resolves the audio-user of a web-user and returns it if it can be found or null.
	 * If the user is just a web-user the method will return null too.
	 *
	 * @param user - the web-user as found by {@link #GetParticipant}
	 * 
	 * @return The audio-user or null
	 */
	private ANWUser	GetParticipantAudio(ANWUser user)
	{
		ANWUser audioUser = null;

		try
		{
			// The audio, if it exists with the same partnerID as the web user
			String		audioUserID	= user.getAudioUserID();
			
			// If no audio user is registered under that id but the user has a phone number, the
			// user itself stands in as its audio side. A null user returns null.
			audioUser = (ANWUser)ANWConferenceController.getInstance().getUserById(audioUserID);
			
			// This is a dial out user without any audio connection yet
			if( audioUser == null &&
				!ANWUtil.isEmpty(user.getPhone()) )
			{
				audioUser = user;
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "" + ex);
		}


		return audioUser;
	}

	/**
	 * This method sets the name of the user inside a given view.
	 * 
	 * @param view - the adapter's view
	 * @param user - the user model
	 */
	private void	SetName(View view, ANWUser user)
	{
		try
		{
			TextView textName = (TextView)view.findViewById(R.id.participant_row_name);
			StringBuffer name = new StringBuffer(user.getUserName());

			// The "you" text is appended directly after the name.
			if(user.isMe())
			{
				name.append(context.getText(R.string.you));
			}

			textName.setText(name.toString());
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}

	/**
	 * This method sets the pairing code of the user inside a given view.
	 * 
	 * @param view - the adapter's view
	 * @param user - the user model
	 */
	private void	SetPairingCode(View view, ANWUser user)
	{
		try
		{
			TextView pairingCode = (TextView)view.findViewById(R.id.participant_row_pairing_code);

			// Only the own row shows the conference pairing code.
			if(user.isMe())
			{
				ANWConference conf = ANWConference.getInstance();

				pairingCode.setText(conf.getPairingCode());
				pairingCode.setVisibility(View.VISIBLE);
			}
			else
			{
				pairingCode.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}

	/**
	 * This method sets the status of the user inside a given view.
	 * 
	 * @param view - the adapter's view
	 * @param user - the user model
	 */
	private void	SetStatus(View view, ANWUser user)
	{
		try
		{
			TextView status = (TextView)view.findViewById(R.id.participant_row_status);

			// Moderator is shown in preference to presenter; neither hides the field.
			if(user.isModerator())
			{
				status.setText(R.string.moderator);
				status.setVisibility(View.VISIBLE);
			}
			else if(user.isPresenter())
			{
				status.setText(R.string.presenter);
				status.setVisibility(View.VISIBLE);
			}
			else
				status.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}

	/**
	 * This method sets the phone number of the user inside a given view.
	 * If no audio connection pertains to the user the method just erases the phone number field.
	 * 
	 * @param view - the adapter's view
	 * @param user - the web participant
	 * @param audioUser - the webUser's audio user or null if no audio connection exists
	 */
	private void	SetPhone(View view, ANWUser user, ANWUser audioUser)
	{
		try
		{
			// With no audio user or in the chat list, this leaves the phone field untouched;
			// SetIcon, which runs afterwards, hides and clears it in that case.
			if(	audioUser!=null &&
				chat==false )
			{
				TextView	textPhone	= (TextView)view.findViewById(R.id.participant_row_phone);
	
				// No phone number specified means no audio device connection
				if( ANWUtil.isEmpty(audioUser.getPhone()) )
				{
					textPhone.setVisibility(View.GONE);
					
					textPhone.setText("");
				}
				else
				{
					textPhone.setVisibility(View.VISIBLE);
					
					// A SIP address is shown as "VoIP" instead of the raw URI.
					String phone = audioUser.getPhone().startsWith("sip:") ? "VoIP" : audioUser.getPhone();
										
					// The audio-only suffix is appended directly to the number or to "VoIP".
					if(user.IsAudioOnly())
						phone = phone + context.getText(R.string.audio_only);
						
					textPhone.setText(phone);
				}
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}

	/**
	 * This method determines the icon of a user. It uses different icons to display
	 * a user's audio status including hold, mute and talk state.
	 * 
	 * @param view - the adapter's view
	 * @param user - the web participant
	 * @param audioUser - the webUser's audio user or null if no audio connection exists
	 */
	private void SetIcon(View view, ANWUser user, ANWUser audioUser)
	{
		// processing animated icons
		try
		{
			ImageView participantIcon   = (ImageView)view.findViewById(R.id.participant_row_icon);
			ProgressBar participantProgress   = (ProgressBar)view.findViewById(R.id.participant_row_progress);
			TextView pairingCode    = (TextView)view.findViewById(R.id.participant_row_pairing_code);
			TextView textPhone    = (TextView)view.findViewById(R.id.participant_row_phone);
			
			if(	audioUser!=null &&
				chat==false )
			{
				// Runs after SetPairingCode, so once an audio connection exists the own pairing
				// code is hidden again; reordering the calls in getView changes this.
				if(user.isMe())
					pairingCode.setVisibility(View.GONE);
				
				// What call type we have
				switch(audioUser.getCallType())
				{
					case 0:
					case 1:
					case 2:
					{
						if(audioUser.isMoving())
						{
							participantIcon.setVisibility(View.GONE);
							participantProgress.setVisibility(View.VISIBLE);
						}
						else
						{
							participantIcon.setVisibility(View.VISIBLE);
							participantProgress.setVisibility(View.GONE);
							
							// The icon is reset to the audio image whenever the remembered icon is
							// not AUDIO. Hold, mute or talk may then replace it.
							if(	audioUser.GetUserIcon() != User.UserIcon.AUDIO)
							{
								StopAnimation(participantIcon);
								participantIcon.setImageResource(R.drawable.participant_status_audio);
							}	
							// Hold takes precedence over mute, and mute over talking; if none
							// applies the audio icon stays.
							if( audioUser.isHoldOn() )
							{
								StopAnimation(participantIcon);
								participantIcon.setImageResource(R.drawable.participant_status_hold);
							}
							else
							{
								if( audioUser.isMuted() )
								{
									StopAnimation(participantIcon);
									participantIcon.setImageResource(R.drawable.participant_status_mute);
								}
								else if(audioUser.isTalking())
								{
									StopAnimation(participantIcon);
									participantIcon.setImageResource(R.drawable.animation_speak);
									
									// The start is posted so it runs after the current pass, once
									// the new drawable is set on the view; a failing start is only
									// logged.
									participantIcon.post(startIconAnimationRunnable((AnimationDrawable) participantIcon.getDrawable()));
								}
							}
						}
						break;
					}
					case 3:
					{
						participantIcon.setVisibility(View.VISIBLE);
						participantProgress.setVisibility(View.GONE);
						
						StopAnimation(participantIcon);
						participantIcon.setImageResource(R.drawable.animation_call);
						// Remembers CALLING so the next bind of the audio branch resets the icon
						// to the audio image.
						audioUser.SetUserIcon(User.UserIcon.CALLING);
						
						final AnimationDrawable frameAnimation = (AnimationDrawable)participantIcon.getDrawable();
						participantIcon.post(startIconAnimationRunnable(frameAnimation));
						
						break;
					}
				}
			}
			else
			{
				participantIcon.setVisibility(View.VISIBLE);
				participantProgress.setVisibility(View.GONE);
				
				participantIcon.setAnimation(null);
		        participantIcon.setImageResource(R.drawable.participants_status_web);
		        // Web-only rows always get the web icon and no phone text.
		        user.SetUserIcon(User.UserIcon.WEB);
		        
		        if(user.isMe())
					pairingCode.setVisibility(View.VISIBLE);
		        
		        textPhone.setVisibility(View.GONE);
				textPhone.setText("");
		        
		        // The ids "-1" and "-2" get the public chat icon instead of the web icon.
		        if(	user.getUserID().equals("-1") ||
					user.getUserID().equals("-2")	)
		        {
		        	if(user.GetUserIcon() != User.UserIcon.PUBLICCHAT)
		        	{
		        		participantIcon.setImageResource(R.drawable.chat_public);
		        		user.SetUserIcon(User.UserIcon.PUBLICCHAT);
		        	}
		        }
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}

	/**
	 * Reads the device owner's profile photo from the contacts provider. Returns null when there
	 * is no cursor, no row or no blob; the cursor is closed on every path.
	 */
	public InputStream openPhoto()
	{
		/* Read the profile photo from the contacts provider */
		Uri photoUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = ANWMainActivity.getWebView().getContext().getContentResolver().query(photoUri,
			new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return new ByteArrayInputStream(data);
				}
			}
		} finally {
			cursor.close();
		}
		return null;
		}

	/**
	 * This method enables or disables the swipe action buttons typically placed
	 * to the right side of the user display.
	 * 
	 * @param view - the adapter's view
	 * @param user - the user model
	 * @param audioUser - the webUser's audio user or null if no audio connection exists
	 */
	private void    SetActionButtonVisibility(View view, ANWUser user, ANWUser audioUser)
	{
		try
		{
			ImageButton    btnMute         = (ImageButton)view.findViewById(R.id.swipe_mute);            
			ImageButton    btnHold         = (ImageButton)view.findViewById(R.id.swipe_hold);            
			ImageButton    btnPromote   	= (ImageButton)view.findViewById(R.id.swipe_promote);            
			ImageButton    btnDisconnect   = (ImageButton)view.findViewById(R.id.swipe_disconnect);   
			ImageButton    btnChat         = (ImageButton)view.findViewById(R.id.swipe_chat);
			ImageButton    btnRename       = (ImageButton)view.findViewById(R.id.swipe_rename);

			// When the current user is a participant or presenter, other rows offer only chat and
			// the own row offers rename, plus mute when audio exists; hold and disconnect are
			// never shown there because the row is the user's own.
			if(	ANWConference.getInstance().userIsParticipant() ||
				ANWConference.getInstance().userIsPresenter() )
			{
				if(user.isMe() == false)
				{
					// Chat button is shown for every other user except audio-only ones
					btnChat.setVisibility(!user.IsAudioOnly() ? View.VISIBLE : View.GONE);
					
					btnMute.setVisibility(View.GONE);

					btnHold.setVisibility(View.GONE);
					btnPromote.setVisibility(View.GONE);
					btnDisconnect.setVisibility(View.GONE);
					btnRename.setVisibility(View.GONE);
				}
				else
				{
					btnRename.setVisibility(View.VISIBLE);
					btnDisconnect.setVisibility(user.isMe() ? View.GONE : View.VISIBLE);
					
					// We only need to show the hold button if this is
					//    1. a dial-out,dial-in and VoIP connection and not just a web user
					btnHold.setVisibility( (audioUser == null || user.isMe() == true) ? View.GONE : View.VISIBLE);

					// We only need to show the mute button if this is
					//    1. a dial-out,dial-in and VoIP connection and not just a web user
					btnMute.setVisibility( (audioUser == null) ? View.GONE : View.VISIBLE);

					btnPromote.setVisibility(View.GONE);
					btnChat.setVisibility(View.GONE);
				}
			}
			else
			{
				if( user.IsAudioOnly() )
				{
					btnChat.setVisibility(View.GONE);
				}
				else
				{
					// Chat button is shown for every other user except audio-only ones
					btnChat.setVisibility(user.isMe() ? View.GONE : View.VISIBLE);
				}
				
				// Promote button will not be displayed for audio-only users
				btnPromote.setVisibility(	(    user.IsAudioOnly()  == false &&
												(user.isParticipant() == true  ||
												 user.isPresenter()   == true)) ? View.VISIBLE : View.GONE);
				
				// We only need to show the hold button if this is
				//    1. a dial-out,dial-in and VoIP connection and not just a web user
				btnHold.setVisibility( (audioUser == null || user.isMe() == true) ? View.GONE : View.VISIBLE);

				// We only need to show the mute button if this is
				//    1. a dial-out,dial-in and VoIP connection and not just a web user
				btnMute.setVisibility( (audioUser == null) ? View.GONE : View.VISIBLE);

				btnDisconnect.setVisibility(user.isMe() ? View.GONE : View.VISIBLE);
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}

	/**
	 * This method sets the action button icons according to a given audio user model.
	 * 
	 * @param view - the adapter's view
	 * @param user - the web user model
	 * @param audioUser - the webUser's audio user or null if no audio connection exists
	 */
	private void	SetActionIcons(View view, ANWUser user, ANWUser audioUser)
	{
		try
		{
			ImageButton confParticipantsMute = (ImageButton)view.findViewById(R.id.swipe_mute);
			ImageButton confParticipantsHold = (ImageButton)view.findViewById(R.id.swipe_hold);
			ImageButton swipePromote = (ImageButton)view.findViewById(R.id.swipe_promote);

			// Set the icons according to the audio user data
			if( audioUser != null )
			{
				if( audioUser.isMuted() )
					confParticipantsMute.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_mute_on));
				else
					confParticipantsMute.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_mute));

				// Held shows swipe_hold_on and not held shows swipe_hold, as for mute.
				if( audioUser.isHoldOn() )
					confParticipantsHold.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_hold_on));
				else
					confParticipantsHold.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_hold));
			}

			// Set the promote icon according to the user data
			if( user != null )
			{
				Drawable on = context.getResources().getDrawable(R.drawable.swipe_promote_on);
				Drawable off = context.getResources().getDrawable(R.drawable.swipe_promote);
				
				swipePromote.setImageDrawable(user.isPresenter() == true ? on : off);
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		try
		{
			// Get the participant model from the list and the corresponding audio user (if any)
			ANWUser user		= GetParticipant(position);
			ANWUser audioUser	= GetParticipantAudio(user);
	
			View swipeView = null;
			// Rows are recycled, so every setter below must set visibility and content in both
			// branches; otherwise a previous user's state stays visible.
			if(convertView == null)
				convertView = inflater.inflate(R.layout.participant_row, null);
	
			// The right icon is only displayed when all is visible and this is not the chat list
			swipeView = convertView.findViewById(R.id.participant_right_icon);
	        // The right icon needs both all-visible mode and the participant (non-chat) list.
	        swipeView.setVisibility((allVisible) && !chat ? View.VISIBLE : View.GONE);
	        
			// Set statics
			swipeView = convertView.findViewById(R.id.participant_row_name);
	        swipeView.setVisibility(allVisible ? View.VISIBLE : View.GONE);
	        swipeView = convertView.findViewById(R.id.participant_row_phone);
	        swipeView.setVisibility(allVisible ? View.VISIBLE : View.GONE);
	
	        // Fill the views with values
	        SetName(convertView, user);
	        SetPairingCode(convertView, user);
	        SetStatus(convertView, user);
	        SetPhone(convertView, user, audioUser);
	        SetIcon(convertView, user, audioUser);
	        
	        SetActionButtonVisibility(convertView, user, audioUser);
	        SetActionIcons(convertView, user, audioUser);
			
	        // Listeners are reinstalled on every bind and capture this row's user and audioUser,
	        // so a recycled row always acts on the user it currently shows. With no audio user,
	        // mute and hold throw inside their try and the click is only logged.
	        if(!chat)
	        {
		        // mute
				ImageButton button = (ImageButton)convertView.findViewById(R.id.swipe_mute);
				button.setOnClickListener(v ->
		        {
		        	try
					{
						// close open items
						ANWController.getInstance().closeOpenItems();
						// The new state is the negation of the captured user's state at click
						// time.
						ANWServerCommandsHelper.muteToggle(audioUser.getUserID(), !audioUser.isMuted());
					}
					catch(Exception ex)
					{
						ANWDebug.log(TAG, ex);
					}
		        });
		
		        // hold
		        button = (ImageButton)convertView.findViewById(R.id.swipe_hold);
				button.setOnClickListener(v ->
		        {
		        	try
					{
						// close open items
						ANWController.getInstance().closeOpenItems();
						ANWServerCommandsHelper.onHoldToggle(audioUser.getUserID(), !audioUser.isHoldOn());
					}
					catch(Exception ex)
					{
						ANWDebug.log(TAG, ex);
					}
		        });
		
		        // promote
		        button = (ImageButton)convertView.findViewById(R.id.swipe_promote);
				button.setOnClickListener(v ->
		        {
		        	try
					{
						// close open items
						ANWController.getInstance().closeOpenItems();
						// The user's current participant flag is sent along with the id.
						ANWController.getInstance().sendAction_userControlsPromote(user.getUserID(), user.isParticipant());
					}
					catch(Exception ex)
					{
						ANWDebug.log(TAG, ex);
					}
		        });
		
				// disconnect
		        button = (ImageButton)convertView.findViewById(R.id.swipe_disconnect);
				button.setOnClickListener(v ->
		        {
		        	try
					{
						// close open items and show the popup activity
						ANWController.getInstance().closeOpenItems();
						
						Intent intent = new Intent(context, ANWPopupActivity.class);
						
						// Needed because the popup is started from a click handler; the dialog id
						// goes under "EDI" and the target user id under "UID".
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("EDI", R.id.dialog_confirmDisconnectUser);
						intent.putExtra("UID", user.getUserID());
						
						context.startActivity(intent);
					}
					catch(Exception ex)
					{
						ANWDebug.log(TAG, ex);
					}
		        });
		
				// rename
		        button = (ImageButton)convertView.findViewById(R.id.swipe_rename);
				button.setOnClickListener(v ->
		        {
		        	try
					{
						// close open items and show the popup activity
						ANWController.getInstance().closeOpenItems();
						
						Intent intent = new Intent(context, ANWPopupActivity.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("EDI", R.id.dialog_update_username);
						intent.putExtra("UID", user.getUserID());
						
						context.startActivity(intent);
					}
					catch(Exception ex)
					{
						ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
					}
		        });
	
		        // chat
		        button = (ImageButton)convertView.findViewById(R.id.swipe_chat);
				button.setOnClickListener(v ->
		        {
		        	try
					{
						ANWController.getInstance().closeOpenItems();
						
						// The user's id is passed as both ids; the recipient ids of the returned
						// chat are then used to open it.
						ANWChat privChat = ANWConference.getInstance().getChat(user.getUserID(), user.getUserID(), null, true, false, false);
						
						ANWController.getInstance().OpenPrivateChat(user.getUserID(), privChat.recipientId(), privChat.recipient2Id(), false, false);
					}
					catch(Exception ex)
					{
						ANWDebug.log(TAG, ex.getMessage(), eSeverityType.ERROR);
					}
		        });
	        }
			else
			{
				// Chat rows hide the back layer, so no swipe actions are reachable there.
				swipeView = convertView.findViewById(R.id.back);
				swipeView.setVisibility(View.GONE);
			}
	        
		    return convertView;
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Called before each image change so a running frame animation on the old drawable is stopped;
	 * any view animation is cleared too.
	 */
	private void StopAnimation(ImageView btn)
	{
		try
		{
			if(btn.getDrawable() instanceof AnimationDrawable)
			{
				AnimationDrawable frameAnimation = (AnimationDrawable)btn.getDrawable();
				
				if(frameAnimation != null &&
				   frameAnimation.isRunning())
				{
					frameAnimation.stop();
				}
			}
			
			btn.setAnimation(null);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}
}
