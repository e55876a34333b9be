/*
 * Consumes server commands from the front of a shared StringBuffer, where each command looks like
 * a call such as hL('...'); and must begin at the start of the buffer. Each private parser matches
 * one command form, pulls out its groups, pushes the values into the conference, user, chat or
 * WebRTC controllers, deletes the matched text and returns true. The overridden parseFirst*
 * methods chain the base class parsers with these using short-circuit ||, so the first parser that
 * matches consumes the command and the rest are skipped. When nothing matches, or an exception is
 * caught and logged, false is returned.
 */
package com.sydabex.vision.controllers;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.controllers.UserController.UserProperty;
import com.sydabex.vision.controllers.VisionConferenceController.AttendeeIdType;
import com.sydabex.vision.models.VisionConference;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Class that extends the ParseActionPullController and overrides methods
 * for parsing communication with the vision server. This class implements a
 * Singleton pattern.
 */
public class VisionParseActionPullController extends ParseActionPullController {

	
	private static final String TAG = "VisionParseActionPullController";

	/**
	 * The holder class is initialised only on the first getInstance call, and JVM class
	 * initialisation creates the single instance exactly once, even across threads.
	 */
	private static class LazyHolder {
		static final VisionParseActionPullController INSTANCE = new VisionParseActionPullController();
	}

	public static VisionParseActionPullController getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	@Override
	public boolean parseFirstMeetingCommand(StringBuffer buf) {
		// The base class parsers run first; the header line is tried only when none of them
		// matched.
		return super.parseFirstMeetingCommand(buf) || parseMeetingHeaderLine(buf);
	}

	private boolean parseMeetingHeaderLine(StringBuffer buffer) {
		try {
			// The group matches a single-quoted string that may contain backslash escapes, so
			// 'It\'s' is matched whole and yields It\'s rather than stopping at the escaped quote.
			String patternStr = "^hL\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";
			Matcher matcher = Utils.regexPattern(patternStr, buffer);
			
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
				
				String headerLine = matcher.group(1);
				// Java-style unescaping turns \' into ' and \n into a newline before the text is
				// stored.
				headerLine = StringEscapeUtils.unescapeJava(headerLine);
				
				VisionConferenceController.getInstance().setMeetingHeaderLine(headerLine);
				
				// The match begins at the buffer start, so deleting group(0).length() characters
				// removes exactly this command and leaves the next one at index 0.
				buffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		return false;
	};
	
	@Override
	public boolean parseFirstUserCommand(StringBuffer buf) {
		// Web, audio and video user inserts are tried in that order, after the base class parsers.
		return super.parseFirstUserCommand(buf) || parseInsertUserWeb(buf) || parseInsertUserAudio(buf) || parseInsertUserVideo(buf);
	}

	private boolean parseInsertUserWeb(StringBuffer buffer) {
		try {
			// Groups are the numeric id, escaped name, one-digit role, own-user flag, a six-field
			// dash-separated timestamp and an escaped comment.
			String patternStr = "^iUW\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2})','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";
			long begin = System.currentTimeMillis();
			Matcher matcher = Utils.regexPattern(patternStr, buffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
				
				String userId = matcher.group(1);
				// Only \' is unescaped here; other backslash sequences in the name are stored as
				// received.
				String userName = matcher.group(2).replace("\\'", "'"); // Remove escape for '
				String userRole = matcher.group(3);
				Boolean isMyUser = Boolean.valueOf(matcher.group(4));
				String inLobbySince = matcher.group(5);
				String comment  = matcher.group(6);			
				
				buffer.delete(0, matcher.group(0).length());

				// The user record has to exist before the setProperty calls below, which are keyed
				// by userId.
				VisionConferenceController.getInstance().createUserIfNotExist(null, userId, AttendeeIdType.WEB);
    		
				UserController userController = UserController.getInstance();
				userController.setProperty(UserProperty.USERNAME, userId, userName);
				userController.setProperty(UserProperty.IS_ME, userId, isMyUser);
				userController.setProperty(UserProperty.USER_ROLE, userId, userRole);
				userController.setProperty(UserProperty.ARRIVAL_TIME, userId, inLobbySince);
				userController.setProperty(UserProperty.COMMENT, userId, comment);			

				// For the own user the ids and name are also copied into the conference model.
				if (isMyUser) {
					VisionConference conference = VisionConferenceController.getInstance().getConference();
					conference.setMyWebUserId(userId);
					conference.setMyUserName(userName);
					
					SettingsController settingsController = SettingsController.getInstance();
					// A participant PIN is filled in only when none is stored: role "0" asks the
					// server for it, and any other role reuses the moderator PIN.
					if (TextUtils.isEmpty(settingsController.settings.partPIN)) {
						if ("0".equals(userRole)) {
							VisionInvitationController.getInstance().requestParticipantPINSync();
						} else {
							settingsController.settings.partPIN = settingsController.settings.modPIN;
						}
					}
				}
				
				// Runs after all properties are set, so one update check covers the whole command.
				userController.sendEventIfUserIsUpdated(userId);
				
				long end = System.currentTimeMillis();
				System.out.println("Parse insert user audio : " + (end - begin));
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		
		return false;
	}
	

	private boolean parseInsertUserVideo(StringBuffer buffer) {
		try {
			// Groups are the id, escaped name, one-digit role, two escaped connection-mode
			// strings, then the talking and muted flags, in that order.
			String patternStr = "^iUV\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(false|true),(false|true)\\);";
			long begin = System.currentTimeMillis();
			Matcher matcher = Utils.regexPattern(patternStr, buffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
				
				String userId = matcher.group(1);
				String userName = matcher.group(2).replace("\\'", "'"); // Remove escape for '
				String userRole = matcher.group(3);
				String translatedPexipConnectionMode = matcher.group(4);
				String pexipConnectionMode = matcher.group(5);
				Boolean isTalking = Boolean.valueOf(matcher.group(6));
				Boolean isMuted = Boolean.valueOf(matcher.group(7));
				
				buffer.delete(0, matcher.group(0).length());
				
				VisionConferenceController.getInstance().createUserIfNotExist(null, userId, AttendeeIdType.VIDEO);

				UserController userController = UserController.getInstance();
				userController.setProperty(UserProperty.USERNAME, userId, userName);
				userController.setProperty(UserProperty.USER_ROLE, userId, userRole);
				
				// When hard privacy mode is on and the server reports the own video user as
				// unmuted, a self-mute is sent and IS_MUTED is not updated to the unmuted state.
				if (VisionConferenceController.getInstance().hardPrivacyModeIsActive() &&
						userId.equals(VisionConferenceController.getInstance().getMyVideoUserId()) && !isMuted) {
					// If user is in hard privacy mode, you should not be allowed to 
					// be un-muted
					ANWDebug.log(TAG, "Hard privacy mode is active, unmute my user is not possible");
					VisionServerCommandsHelper.selfMuteToggle(true);
				} else {
					userController.setProperty(UserProperty.IS_MUTED, userId, isMuted);
				}
				
				userController.setProperty(UserProperty.TRANSLATED_PEXIP_CONNECTION_MODE, userId, translatedPexipConnectionMode);
				userController.setProperty(UserProperty.PEXIP_CONNECTION_MODE, userId, pexipConnectionMode);
				userController.setProperty(UserProperty.VIDEO_USERID, userId, userId);
				userController.sendEventIfUserIsUpdated(userId);
				
				// The talking flag is written after sendEventIfUserIsUpdated, so it is outside the
				// update check made there; it is also mirrored into VisionUserController.
				userController.setProperty(UserProperty.IS_TALKING, userId, isTalking);

				VisionUserController.getInstance().setProperty(UserProperty.IS_TALKING, userId, isTalking);
				
				long end = System.currentTimeMillis();
				Log.d(TAG, "Parse insert user audio : " + (end - begin));
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		
		return false;
	}

	
	private boolean parseInsertUserAudio(StringBuffer buffer) {		
		try {
			// The twelve groups are the id, name, role, phone, one-digit call type, timestamp,
			// comment, then muted, talking, hold, moving and lobby flags.
			String patternStr = "^iUA\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2})','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(false|true),(false|true),(false|true),(false|true),(false|true)\\);";
			long begin = System.currentTimeMillis();
			Matcher matcher = Utils.regexPattern(patternStr, buffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);

				String userId = matcher.group(1);
				String userName = matcher.group(2).replace("\\'", "'"); // Remove escape for '
				String userRole = matcher.group(3);
				String phone = matcher.group(4);
				// The call-type group is a single digit, so parseInt cannot fail on it.
				int callType = Integer.parseInt(matcher.group(5));
				String inLobbySince = matcher.group(6);
				String comment  = matcher.group(7);
				Boolean isMuted = Boolean.valueOf(matcher.group(8));
				Boolean isTalking = Boolean.valueOf(matcher.group(9));
				Boolean isHoldOn = Boolean.valueOf(matcher.group(10));
				Boolean isMoving = Boolean.valueOf(matcher.group(11));
				Boolean isInLobby = Boolean.valueOf(matcher.group(12));
				
				buffer.delete(0, matcher.group(0).length());

				VisionConferenceController.getInstance().createUserIfNotExist(null, userId, AttendeeIdType.AUDIO);
				
				UserController userController = UserController.getInstance();
				userController.setProperty(UserProperty.USERNAME, userId, userName);
				userController.setProperty(UserProperty.USER_ROLE, userId, userRole);
				userController.setProperty(UserProperty.PHONE, userId, phone);
				userController.setProperty(UserProperty.CALL_TYPE, userId, callType);

				// The audio user id is recorded only for a non-zero call type.
				if(callType != 0) {
					userController.setProperty(UserProperty.AUDIO_USERID, userId, userId);
				}
				
				userController.setProperty(UserProperty.ARRIVAL_TIME, userId, inLobbySince);
				userController.setProperty(UserProperty.COMMENT, userId, comment);
				userController.setProperty(UserProperty.IS_MOVING, userId, isMoving);
				userController.setProperty(UserProperty.IS_MUTED, userId, isMuted);
				userController.setProperty(UserProperty.IS_HOLDON, userId, isHoldOn);
				userController.setProperty(UserProperty.IS_IN_LOBBY, userId, isInLobby);			
				userController.sendEventIfUserIsUpdated(userId);
				
				userController.setProperty(UserProperty.IS_TALKING, userId, isTalking);
				
				long end = System.currentTimeMillis();
				Log.d(TAG, "Parse insert user audio : " + (end - begin));
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		
		return false;
	}
	
	@Override
	public boolean parseFirstVideoCommand(StringBuffer buffer) {
		// Video commands the base class does not recognise are checked for a stream start.
		return super.parseFirstVideoCommand(buffer) || parseStartPexipStream(buffer);
	}
	
	private static boolean parseStartPexipStream(StringBuffer buffer) {
		try {
			// The sPS and rPS forms are tried in order and lead to the same start call; the fields
			// are separated by a comma plus one space, and the lazy groups do not allow escaped
			// quotes inside a field.
			String[] pattern = {"^sPS\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\);", 
								"^rPS\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\);"};
			for (String patternStr : pattern) {
				Matcher matcher = Utils.regexPattern(patternStr, buffer);
				if (matcher.find() && matcher.groupCount() > 0) {
					ANWDebug.log(TAG, "XXX Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
					
					String pexipRoom = matcher.group(1);
					String instance = matcher.group(2);
					String conferenceAlias = matcher.group(3);
					// Only the last field is unescaped: \' becomes ', \\ becomes \ and the literal
					// text \r\n becomes a carriage return and line feed.
					String userId = matcher.group(4).replace("\\'", "'").replace("\\\\", "\\").replace("\\r\\n", "\r\n");

					WebRTCController.getInstance().startPexipStream(pexipRoom, instance, conferenceAlias, userId);

					// Here the command is deleted after the stream has been started, so an
					// exception from startPexipStream leaves the command in the buffer.
					buffer.delete(0, matcher.group(0).length());
	
					return true;
				} 
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		
		return false;
	}

	@Override
	public boolean parseFirstAudioCommand(StringBuffer buf) {
		// Recording state is tried before the audio lock command, both after the base class
		// parsers.
		return super.parseFirstAudioCommand(buf) || parseRecording(buf) || parseLockPexipConf(buf);
	}
	
	private boolean parseLockPexipConf(StringBuffer buffer) {
		try {
			String patternStr = "^lpm\\((true|false)\\);";
			Matcher matcher = Utils.regexPattern(patternStr, buffer);			

			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);

				// The captured "true" or "false" becomes the new audio lock state of the
				// conference.
				VisionConferenceController.getInstance().audioLockedChange(Boolean.valueOf(matcher.group(1)));

				buffer.delete(0, matcher.group(0).length());

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}

		return false;
	}
	
	@Override
	public boolean parseFirstChatCommand(StringBuffer buf) {
		// The base class chat parser is not called, so only these three chat forms are handled:
		// history first, then clear, then a single message.
		return parseChatHistory(buf) || parseClearChat(buf) || parseAddChat(buf);
	}
	
	private boolean parseChatHistory(StringBuffer buffer) {
		try {
			// Only the first, Base64-encoded field is used; the second string and the two numbers
			// are matched but ignored, and either number may be empty.
			String patternStr = "^naH\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',\\s*'([^'\\\\]*)',\\s*(\\d*),\\s*(\\d*)\\);";
			Matcher matcher = Utils.regexPattern(patternStr, buffer);

			if (matcher.find()) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);

				String b64msg = matcher.group(1);
				// Invalid Base64 makes decode throw; the exception is caught below before the
				// delete, so the command stays in the buffer and false is returned. The bytes are
				// turned into text with the platform default charset.
				String jsonMessage = new String(Base64.decode(b64msg, Base64.NO_WRAP));

				VisionChatController.getInstance(null).receiveMessages(jsonMessage);

				buffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}

		return false;
	}
	
	private boolean parseClearChat(StringBuffer buffer) {
		try {
			String patternStr = "^cC\\(\\);";
			Matcher matcher = Utils.regexPattern(patternStr, buffer);

			if (matcher.find()) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);

				VisionChatController.getInstance(null).clearChatMessages();

				buffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}

		return false;
	}
	
	private boolean parseAddChat(StringBuffer buffer) {
		try {
			// The group accepts only complete Base64 with correct padding: 'YWJj' and 'YWI='
			// match, while 'YW' or an empty string do not, so such a command is left for later
			// parsers.
			String patternStr = "^naC\\('(([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==))'\\);";
			Matcher matcher = Utils.regexPattern(patternStr, buffer);

			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
				
				String b64msg = matcher.group(1);
				String jsonMessage = new String(Base64.decode(b64msg, Base64.NO_WRAP));
				
				VisionChatController.getInstance(null).receiveMessage(jsonMessage);

				buffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}

		return false;
	}
	
	private boolean parseRecording(StringBuffer buffer) {
		try {
			// Groups are the recording state, one digit and a number such as 12.5; only the state
			// is passed on.
			String patternStr = "^aR\\((\\d+),(\\d)\\,(\\d+\\.*\\d*)\\);";
			Matcher matcher = Utils.regexPattern(patternStr, buffer);

			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
				int recordingState = Integer.parseInt(matcher.group(1));

				VisionConferenceController.getInstance().recordingChange(recordingState);

				buffer.delete(0, matcher.group(0).length());

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}

		return false;
	}
}
