/*
 * Reads server commands from the front of a shared text buffer and turns each one into a call on
 * the app's singleton controllers and models. The commands are grouped by area: app share,
 * meeting, user, audio, document share, chat, VoIP and video. Each area has a dispatcher that
 * tries the superclass parser first, except for chat, and then this class's parsers in a fixed
 * order. Because the parsers are joined with short-circuit ||, the first parser that matches wins.
 * A parser that matches logs the command, forwards the captured values, deletes the matched text
 * from the buffer and returns true. On no match it returns false and leaves the buffer alone, and
 * any exception is logged and also returns false.
 */
package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWDebug.eSeverityType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Singleton subclass that adds parsers for this app's commands on top of those inherited from
 * ParseActionPullController.
 */
public class ANWParseActionPullController extends ParseActionPullController {

	/**
	 * Tag passed to every ANWDebug.log call in this class.
	 */
	private static final String TAG = "ANWParseActionPullController";

	/**
	 * Lazy-holder idiom: INSTANCE is built when LazyHolder is first touched, which happens on the
	 * first getInstance call, and the JVM's class initialisation makes that creation happen once.
	 */
	private static class LazyHolder {
		static final ANWParseActionPullController INSTANCE = new ANWParseActionPullController();
	}

	/**
	 * Returns the single shared instance, typed as the base controller so callers can treat it
	 * like any other pull parser.
	 */
	public static ParseActionPullController getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Tries the inherited app-share parsers first, then start sharing, frame and sharing-mode
	 * switch, stopping at the first one that consumes a command.
	 */
	@Override
	public boolean parseFirstAppShareCommand(StringBuffer stringBuffer) {
		return (super.parseFirstAppShareCommand(stringBuffer) ||
		        parseStartSharing(stringBuffer) ||
		        parseAppShareFrame(stringBuffer) ||
				parseSwitchSharingMode(stringBuffer));
	}

	/**
	 * Handles startSharing('n','n'); by starting the old app-share flow. The two numeric arguments
	 * are required by the pattern but not read.
	 */
	private boolean parseStartSharing(StringBuffer stringBuffer) {
		try {
			Matcher matcher = Utils.regexPattern("^startSharing\\('(\\d+)','(\\d+)'\\);", stringBuffer);
			// groupCount() reports the number of groups in the pattern, not how many matched, so
			// for this pattern it is always positive and find() alone decides the branch.
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// On a tablet that is not in audio mode, the console is switched before sharing
				// starts. parseInsertDoc uses the same condition.
				if(MainService.isTablet && !(ANWConference.getInstance().getUserAudioMode())){
					ANWServerCommandsHelper.switchConsole(true);
				}

				ANWOldAppShareController.getInstance().startAppShare();

				// The pattern starts with ^, so the match begins at index 0 and deleting
				// group(0).length() characters removes exactly this command from the front of the
				// buffer.
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			// Any failure, such as a parse or controller exception, is logged and reported as no
			// match, so the buffer is left as it was unless text was already deleted.
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Handles the argument-less ssm(); command by toggling the sharing mode on the newer app-share
	 * controller. The pattern has no groups, so only find() is checked.
	 */
	private boolean parseSwitchSharingMode(StringBuffer stringBuffer) {
		try {
			Matcher matcher = Utils.regexPattern("^ssm\\(\\);", stringBuffer);
			if (matcher.find()) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
				ANWAppShareController.getInstance().switchSharingMode();
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	private boolean parseAppShareFrame(StringBuffer stringBuffer) {
		try {
			 // Parses aF('file',w, h, bool, 'mode', left, top);. Only the first comma has no space
			 // after it. The file alternatives contain an empty branch, so '' also matches as the
			 // first argument, along with '.' and png/jpg/jpeg names. For example,
			 // aF('f1.png',800, 600, false, 'Fit', -10, 20); gives width 800, height 600, black
			 // style false, mode "fit", left -10 and top 20.
			 Matcher matcher = Utils.regexPattern("^aF\\('([\\w\\d]+\\.png|[\\w\\d]+\\.jpg||[\\w\\d]+\\.jpeg|\\.)',([\\d]+),\\s([\\d]+),\\s(true|false),\\s'([\\w\\d]+)',\\s([\\d]+|\\-[\\d]+),\\s([\\d]+|\\-[\\d]+)\\);",
			        stringBuffer);

			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				String dataToLog = matcher.group(1);
				int imageWidth = Integer.parseInt(matcher.group(2));
				int imageHeight = Integer.parseInt(matcher.group(3));
				boolean isBlackStyleSelect = Boolean.valueOf(matcher.group(4));
				// The mode is lowercased, so 'Fit' and 'FIT' reach sendRequestAppShare as the same
				// value.
				String mode = matcher.group(5).toLowerCase();
				int fullLeft = Integer.parseInt(matcher.group(6));
				int fullTop = Integer.parseInt(matcher.group(7));

				ANWOldAppShareController.getInstance().sendRequestAppShare(dataToLog, imageWidth, imageHeight, isBlackStyleSelect, mode, fullLeft, fullTop);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	/**
	 * Tries the inherited meeting parsers first, then instance id, attendance report and meeting
	 * rights, in that order.
	 */
	@Override
	public boolean parseFirstMeetingCommand(StringBuffer stringBuffer) {
		return (super.parseFirstMeetingCommand(stringBuffer) ||
		        parseMeetingInstanceIDV5(stringBuffer) ||
		        parseSendAttendanceReport(stringBuffer) ||
		        parseMeetingRightsV5(stringBuffer));
	}

	private boolean parseMeetingInstanceIDV5(StringBuffer stringBuffer) {
		try {
			Matcher matcher = Utils.regexPattern("^sInst\\((\\d+)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// The id is only taken while the stored meeting id is empty, so the first sInst
				// command sets both ids and requests the thumbnails. Later sInst commands are
				// consumed and ignored.
				if (ANWConference.getInstance().getMeetingID().length() == 0) {
					String meetingID = matcher.group(1);
					ANWConference.getInstance().setMeetingID(meetingID);
					ANWConference.getInstance().setWelcomePageMeetingID(meetingID);
					ANWController.getInstance().sendRequestSlideThumbnails("0", "WEL", null);
				}

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseSendAttendanceReport(StringBuffer stringBuffer) {
		try {
			// The dots in the pattern are unescaped and so match any character. The true/false
			// value is captured but not used, and the command is only logged and removed.
			Matcher matcher = Utils.regexPattern("^p.meeting.attendanceReport\\=(true|false);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	private boolean parseMeetingRightsV5(StringBuffer stringBuffer) {
		try {
		    ANWController anwController = ANWController.getInstance();

			// Expects nineteen comma-separated values with no spaces, except before the quoted
			// fifteenth value. Group 9 is free text with backslash escapes, and several groups
			// accept -1. Any value outside these forms makes the whole command fail to match.
			Matcher matcher = Utils.regexPattern("^mR\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+|-1),(\\d+),(\\d+),([^'\\\\]*(?:\\\\.[^'\\\\]*)*),(\\d+|-1),(\\d+|-1),(\\d+|-1),(\\d+),(true|false), '(\\d+|-1)',(true|false),(true|false),(\\d+),(\\d+)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Only groups 3, 5, 10, 11, 12, 16 and 19 of the nineteen captured are passed on.
				// Groups 10, 11 and 12 become true only for the value 1, so 0 and -1 both give false.
				anwController.setMeetingRightsOrderReceived(Integer.parseInt(matcher.group(3)),
						                                    Integer.parseInt(matcher.group(5)),
						                                    Integer.parseInt(matcher.group(10)) == 1,
						                                    Integer.parseInt(matcher.group(11)) == 1,
						                                    Integer.parseInt(matcher.group(12)) == 1,
						                                    Boolean.valueOf(matcher.group(16)),
						                                    Integer.parseInt(matcher.group(19)));

				// The join-call prompt appears only while its pending flag is set and some audio
				// path exists: dial-out is enabled, or VoIP is allowed and the bridge VoIP is
				// available.
				if (anwController.hasToShowJoinTheCall() &&
					(RSPConferenceRights.isAudioDialOutEnabled ||
					 (RSPConferenceRights.isVoipAllowed && RSPConferenceRights.isBridgeVoIpAvailable))) {
					anwController.showJoinCall();
					// Clearing the flag makes the prompt show at most once, even though the rights
					// command can arrive again.
					anwController.setHasToShowJoinTheCall(false);
				}


				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	/**
	 * Tries the inherited user parsers first, then the three iU forms. Those forms cannot match
	 * the same text: one has five flags, one has six flags, and the short form ends right after
	 * the fifth argument.
	 */
	@Override
	public boolean parseFirstUserCommand(StringBuffer stringBuffer) {
		return (super.parseFirstUserCommand(stringBuffer) ||
		        parseInsertUser(stringBuffer) ||
		        parseInsertUserV7(stringBuffer) ||
		        parseInsertUserWebConfOnly(stringBuffer));
	}

	private boolean parseInsertUser(StringBuffer stringBuffer) {
		try {

			long start = System.currentTimeMillis();

			// The full iU form has sixteen groups: id, escaped name, one-digit role, isMe, doc
			// right, phone, one-digit call type, arrival time as yyyy-MM-dd-HH-mm-ss digits,
			// comment, one-digit subconference index, five flags and a next-QA value that is empty
			// or negative.
			Matcher matcher = Utils.regexPattern("^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2})','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d{1}),(false|true),(false|true),(false|true),(false|true),(false|true),'(|-\\d+)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
				String webUserId = matcher.group(1);
				// Only \' is turned back into a quote here. For example, O\'Neil becomes O'Neil,
				// while other backslash escapes and the phone and comment fields stay as received.
				String userName = matcher.group(2).replace("\\'", "'");
				String userRole = matcher.group(3);
				Boolean isMe = Boolean.valueOf(matcher.group(4));
				String docRight = matcher.group(5);
				String phone = matcher.group(6);
				int callType = Integer.parseInt(matcher.group(7));
				String arrivalTime = matcher.group(8);
				String comment = matcher.group(9);
				String subconfIndex = matcher.group(10);
				Boolean isMuted = Boolean.valueOf(matcher.group(11));
				Boolean isTalking = Boolean.valueOf(matcher.group(12));
				Boolean isHoldOn = Boolean.valueOf(matcher.group(13));
				Boolean isIntercepted = Boolean.valueOf(matcher.group(14));
				Boolean isMoving = Boolean.valueOf(matcher.group(15));
				String nextQA = matcher.group(16);

				// The command is removed before any update is made, so once past this point it is
				// gone from the buffer even if a later step throws and the method returns false.
				stringBuffer.delete(0, matcher.group(0).length());

				// If it is me - update some properties
				if (isMe) {
					ANWConference anwConference = ANWConferenceController.getInstance().getConference();
					ANWController anwController = ANWController.getInstance();

					anwConference.setMyWebUserId(webUserId);
					anwConference.setMyUserName(userName);

					// If we do not already have participant's code
					// (not moderator and the above does not end up in yielding a code)
					// ask for participant pin.
					SettingsController settingsController = SettingsController.getInstance();
					// When the settings have no participant PIN yet, a role of "0" asks the user
					// for it, and any other role copies the moderator PIN into the participant
					// PIN.
					if (ANWUtil.isEmpty(settingsController.settings.partPIN)) {
						if ("0".equals(userRole))
							anwController.requestParticipantPIN();
						else
							settingsController.settings.partPIN = settingsController.settings.modPIN;
					}
				} // if IS_ME

				// Set User properties
				ANWUserController anwUserController = ANWUserController.getInstance();
				anwUserController.setProperty(ANWUserController.UserProperty.USERNAME, webUserId, userName);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_ME, webUserId, isMe);
				anwUserController.setProperty(ANWUserController.UserProperty.USER_ROLE, webUserId, userRole);
				anwUserController.setProperty(ANWUserController.UserProperty.DOC_RIGHT, webUserId, docRight);
				anwUserController.setProperty(ANWUserController.UserProperty.PHONE, webUserId, phone);
				anwUserController.setProperty(ANWUserController.UserProperty.CALL_TYPE, webUserId, callType);
				// Only a non-zero call type gives the user an audio user id, and that id is the
				// user's own web id.
				if (callType != 0)
					anwUserController.setProperty(ANWUserController.UserProperty.AUDIO_USERID, webUserId, webUserId);
				anwUserController.setProperty(ANWUserController.UserProperty.ARRIVAL_TIME, webUserId, arrivalTime);
				anwUserController.setProperty(ANWUserController.UserProperty.COMMENT, webUserId, comment);
				anwUserController.setProperty(ANWUserController.UserProperty.SUBCONF_INDEX, webUserId, subconfIndex);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_MOVING, webUserId, isMoving);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_MUTED, webUserId, isMuted);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_HOLDON, webUserId, isHoldOn);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_INTERCEPTED, webUserId, isIntercepted);
				anwUserController.setProperty(ANWUserController.UserProperty.NEXT_QA, webUserId, nextQA);

				// IS_TALKING is written only after sendEventIfUserIsUpdated, so it is set outside
				// the step that ends the other property updates. Keep this order in mind when
				// rearranging these calls.
				anwUserController.sendEventIfUserIsUpdated(webUserId);

				anwUserController.setProperty(ANWUserController.UserProperty.IS_TALKING, webUserId, isTalking);

				long end = System.currentTimeMillis();
				// Prints the elapsed milliseconds for this parse to standard output, separately
				// from ANWDebug.
				System.out.println("Parse insert user audio : " + (end - start));

				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseInsertUserV7(StringBuffer stringBuffer) {
		try {
			long start = System.currentTimeMillis();

			// Identical to the pattern in parseInsertUser except for a sixth flag, the lobby
			// state, so group 16 is isInLobby and next-QA moves to group 17.
			Matcher matcher = Utils.regexPattern("^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2})','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d{1}),(false|true),(false|true),(false|true),(false|true),(false|true),(false|true),'(|-\\d+)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "XXX Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
				String webUserId = matcher.group(1);
				// Unescapes \' first and then \\. For example, the received text a\\b\'c becomes
				// a\b'c.
				String userName = matcher.group(2).replace("\\'", "'").replace("\\\\", "\\");
				String userRole = matcher.group(3);
				Boolean isMe = Boolean.valueOf(matcher.group(4));
				String docRight = matcher.group(5);
				String phone = matcher.group(6);
				int callType = Integer.parseInt(matcher.group(7));
				String arrivalTime = matcher.group(8);
				String comment = matcher.group(9);
				String subconfIndex = matcher.group(10);
				Boolean isMuted = Boolean.valueOf(matcher.group(11));
				Boolean isTalking = Boolean.valueOf(matcher.group(12));
				Boolean isHoldOn = Boolean.valueOf(matcher.group(13));
				Boolean isIntercepted = Boolean.valueOf(matcher.group(14));
				Boolean isMoving = Boolean.valueOf(matcher.group(15));

                Boolean isInLobby = Boolean.valueOf(matcher.group(16));

                String nextQA = matcher.group(17);

                stringBuffer.delete(0, matcher.group(0).length());

                ANWConferenceController anwConferenceCtrl = ANWConferenceController.getInstance();
                // Makes sure a user object exists for this web id before any property is set on
                // it.
                anwConferenceCtrl.createUserIfNotExist(null, webUserId, ANWConferenceController.AttendeeIdType.NONE);

				// If it is me - update some properties
				if (isMe) {
					ANWConference anwConference = ANWConferenceController.getInstance().getConference();
					ANWController anwController = ANWController.getInstance();

					anwConference.setMyWebUserId(webUserId);
					anwConference.setMyUserName(userName);

					// If we do not already have participant's code
					// (not moderator and the above does not end up in yielding a code)
					// ask for participant pin.
					SettingsController settingsController = SettingsController.getInstance();
					if (ANWUtil.isEmpty(settingsController.settings.partPIN)) {
						if ("0".equals(userRole))
							anwController.requestParticipantPIN();
						else
							settingsController.settings.partPIN = settingsController.settings.modPIN;
					}
				} // if IS_ME

				// Set User properties
				ANWUserController anwUserController = ANWUserController.getInstance();
				anwUserController.setProperty(ANWUserController.UserProperty.USERNAME, webUserId, userName);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_ME, webUserId, isMe);
				anwUserController.setProperty(ANWUserController.UserProperty.USER_ROLE, webUserId, userRole);
				anwUserController.setProperty(ANWUserController.UserProperty.DOC_RIGHT, webUserId, docRight);
				anwUserController.setProperty(ANWUserController.UserProperty.PHONE, webUserId, phone);
				anwUserController.setProperty(ANWUserController.UserProperty.CALL_TYPE, webUserId, callType);
				if (callType != 0)
					anwUserController.setProperty(ANWUserController.UserProperty.AUDIO_USERID, webUserId, webUserId);

				// True when this web id is the audio user id of the local web user. It is computed
				// here, after the isMe block has stored the local id and after AUDIO_USERID has
				// been written.
				boolean isMyAudio = false;
				User myUser = ANWConferenceController.getInstance().getConference().getMyWebUser();
				if(myUser != null && webUserId.equals(myUser.getAudioUserID())) {
					isMyAudio = true;
				}

				anwUserController.setProperty(ANWUserController.UserProperty.ARRIVAL_TIME, webUserId, arrivalTime);
				anwUserController.setProperty(ANWUserController.UserProperty.COMMENT, webUserId, comment);
				anwUserController.setProperty(ANWUserController.UserProperty.SUBCONF_INDEX, webUserId, subconfIndex);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_MOVING, webUserId, isMoving);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_MUTED, webUserId, isMuted);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_HOLDON, webUserId, isHoldOn);
				anwUserController.setProperty(ANWUserController.UserProperty.IS_INTERCEPTED, webUserId, isIntercepted);
				anwUserController.setProperty(ANWUserController.UserProperty.NEXT_QA, webUserId, nextQA);

                anwUserController.setProperty(ANWUserController.UserProperty.IS_IN_LOBBY, webUserId, isInLobby);

                anwUserController.sendEventIfUserIsUpdated(webUserId);

				anwUserController.setProperty(ANWUserController.UserProperty.IS_TALKING, webUserId, isTalking);

				// App share and video are unfrozen only after all properties, including
				// IS_TALKING, are in place for the local user's audio entry.
				if(isMyAudio){
		            ANWOldAppShareController.getInstance().appShareAndVideoUnfreeze();
				}

				long end = System.currentTimeMillis();
				System.out.println("Parse insert user audio : " + (end - start));

				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseInsertUserWebConfOnly(StringBuffer stringBuffer) {
		try {

			// Short iU form with only id, name, role, isMe and doc right. The name is used without
			// unescaping, and the doc right is matched but not stored.
			Matcher matcher = Utils.regexPattern("^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
				String webUserId = matcher.group(1);
				String userName = matcher.group(2);
				String userRole = matcher.group(3);
				boolean isMe = Boolean.valueOf(matcher.group(4));

				ANWConferenceController anwConferenceCtrl = ANWConferenceController.getInstance();
				// The cast assumes that createUserIfNotExist returns an ANWUser. The returned
				// object supplies the id and name used for the local user below.
				ANWUser newUser = (ANWUser) anwConferenceCtrl.createUserIfNotExist(null, webUserId, ANWConferenceController.AttendeeIdType.NONE);

				// Set User properties
				ANWUserController anwUserController = ANWUserController.getInstance();
				anwUserController.setProperty(ANWUserController.UserProperty.USERNAME, webUserId, userName);

				// The server sends no arrival time in this form, so the local clock is used. The
				// single H pattern letter writes hour 9 as "9", unlike the two-digit hour that the
				// long iU form requires.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-H-mm-ss");
				Date date = new Date();
				String arrivalTime = simpleDateFormat.format(date);
				anwUserController.setProperty(ANWUserController.UserProperty.ARRIVAL_TIME, webUserId, arrivalTime);

				anwUserController.setProperty(ANWUserController.UserProperty.IS_ME, webUserId, isMe);
				// If it is me - update some properties
				if (isMe) {
					ANWConference anwConference = ANWConferenceController.getInstance().getConference();
					ANWController anwController = ANWController.getInstance();

					// Reads the id and name back from the user object, which already holds the
					// USERNAME set above.
					anwConference.setMyWebUserId(newUser.getUserID());
					anwConference.setMyUserName(newUser.getUserName());

					// If we do not already have participant's code
					// (not moderator and the above does not end up in yielding a code)
					// ask for participant pin.
					SettingsController settingsController = SettingsController.getInstance();
					if (ANWUtil.isEmpty(settingsController.settings.partPIN)) {
						if ("0".equals(userRole))
							anwController.requestParticipantPIN();
						else
							settingsController.settings.partPIN = settingsController.settings.modPIN;
					}
				}

				//userRole
				anwUserController.setProperty(ANWUserController.UserProperty.USER_ROLE, webUserId, userRole);

				anwUserController.sendEventIfUserIsUpdated(webUserId);

				// Unlike the long forms, this parser deletes the command only after every update,
				// so a failure here leaves the command in the buffer.
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Tries the inherited audio parsers first, then audio lock, recording state and recording
	 * message.
	 */
	@Override
	public boolean parseFirstAudioCommand(StringBuffer stringBuffer) {
		return (super.parseFirstAudioCommand(stringBuffer) ||
		        parseAudioLockedV5(stringBuffer)||
		        parseRecording(stringBuffer) ||
		        parseShowRecordingMessage(stringBuffer));
	}

	private boolean parseAudioLockedV5(StringBuffer stringBuffer) {
		try {
			Matcher matcher = Utils.regexPattern("^aL\\((\\d+|-\\d+)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Values above 3 mean locked. For example, aL(4) locks the audio, while aL(3) or
				// aL(-1) unlocks it.
				boolean isAudioLocked = Integer.parseInt(matcher.group(1), 10) > 3;
		        ANWConferenceController.getInstance().audioLockedChange(isAudioLocked);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseRecording(StringBuffer stringBuffer) {
		try {
			// aR(status,mode,number): the mode is a single digit, and the third value, such as 0
			// or 12.5, is matched but not used.
			Matcher matcher = Utils.regexPattern("^aR\\((\\d+),(\\d)\\,(\\d+\\.*\\d*)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				int recordingStatus = Integer.parseInt(matcher.group(1));
				int recordingMode = Integer.parseInt(matcher.group(2));
				ANWController.getInstance().recordingOrderReceived(recordingStatus, recordingMode);

		        // Show the recording screen once to a moderator when recording status is 1 and mode is 2.
		        if (ANWConference.getInstance().userIsModerator() && ANWConference.getInstance().hasToShowRecording() && recordingStatus == 1 && recordingMode == 2) {
		            ANWController.getInstance().showRecording();
		            ANWConference.getInstance().setHasToShowRecording(false);
		        }

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

    private boolean parseShowRecordingMessage(StringBuffer stringBuffer) {
        try {
            Matcher matcher = Utils.regexPattern("^sRM\\((\\d|-\\d),(true|false),(true|false)\\);", stringBuffer);
            if (matcher.find() && matcher.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

                // The command is consumed without further action.

                stringBuffer.delete(0, matcher.group(0).length());
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
            return false;
        }
    }

	/**
	 * Tries the inherited document-share parsers first, then insert, remove, move, folder, show,
	 * annotate and delete annotation, stopping at the first one that consumes a command.
	 */
	@Override
	public boolean parseFirstDocShareCommand(StringBuffer stringBuffer) {
		return (super.parseFirstDocShareCommand(stringBuffer) ||
		        parseInsertDoc(stringBuffer) ||
		        parseRemoveDocV5(stringBuffer) ||
		        parseMoveDoc(stringBuffer) ||
		        parseInsertFolder(stringBuffer) ||
		        parseShowDoc(stringBuffer) ||
		        parseAnnotate(stringBuffer) ||
		        parseDeleteAnnotation(stringBuffer));
	}

	private boolean parseInsertDoc(StringBuffer stringBuffer) {
		try {
			// iC('id','name','type',null,'n',folder): the name and the fourth argument are not
			// used. The folder alternatives include an empty branch, so the last argument may be a
			// quoted number, null or nothing.
			Matcher matcher = Utils.regexPattern("^iC\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)','(\\w+)',null,('[\\d]+'),('[\\d]+'||null)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				String contentValue = matcher.group(1);
				String contentType = matcher.group(3);
				// Quotes are stripped, and only the literal null becomes a Java null. For example,
				// '7' gives "7", null gives null, and an empty last argument gives "".
				String contentFolderId = matcher.group(5).replace("'", "");
				if(contentFolderId.equals("null"))
					contentFolderId = null;

				ANWDebug.log(TAG, "Content value: " + contentValue);
				ANWDebug.log(TAG, "Content type: " + contentType);
				ANWDebug.log(TAG, "Content folder id: " + contentFolderId);

				if(MainService.isTablet && !(ANWConference.getInstance().getUserAudioMode())){
					ANWServerCommandsHelper.switchConsole(true);
				}

				ANWController.getInstance().sendRequestSlideThumbnails(contentValue, contentType, contentFolderId);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	private boolean parseRemoveDocV5(StringBuffer stringBuffer) {
		try {
			Matcher matcher = Utils.regexPattern("^rC\\('(\\d+)',(true|false)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// The cached picture for the document id is deleted before its thumbnail is
				// removed. The web view supplies the Android context for the cache. The true/false
				// argument is not read.
				ANWCache.DeletePicture(ANWMainActivity.getWebView().getContext(), matcher.group(1));
				ANWController.getInstance().removeSlideThumbnail(matcher.group(1));

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseMoveDoc(StringBuffer stringBuffer) {
		try {
			// mC('id',position,folder): only the id and the position reach moveSlideThumbnail. The
			// folder is matched but not passed on.
			Matcher matcher = Utils.regexPattern("^mC\\('(\\d+)',(\\d+),('(\\d+)'||null)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Logs the groups with indexes 0 to groupCount()-1, that is, the whole match and
				// groups 1 to 3.
				for (int i = 0; i < matcher.groupCount(); ++i) {
					ANWDebug.log(TAG, "i = " + i + " => " + matcher.group(i));
				}
				ANWController.getInstance().moveSlideThumbnail(matcher.group(1), Integer.parseInt(matcher.group(2)));
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseInsertFolder(StringBuffer stringBuffer) {
		try {
			// iFo('id','name'): the folder name is passed with its backslash escapes still in
			// place.
			Matcher matcher = Utils.regexPattern("^iFo\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				ANWController.getInstance().insertFolder(matcher.group(1), matcher.group(2));
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseShowDoc(StringBuffer stringBuffer) {
		try {
			// sD('id',n,'type',x): only the id and the type are used. The type may be empty, in
			// which case "" is passed to sendRequestSlide.
			Matcher matcher = Utils.regexPattern("^sD\\('(\\d+)',(\\d+),'(|\\w+)',(''|null|'[\\d]+')\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				String docId = matcher.group(1);
				String docType = matcher.group(3);

				ANWController.getInstance().sendRequestSlide(docId, docType);
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseAnnotate(StringBuffer stringBuffer) {
		try {
			// a(n,'n','word_n','#color',x,y,x2,y2,'text'): x and y may be negative or decimal, and
			// x2 and y2 may also be null. All four are passed to ANWAnnotation as the strings
			// received, so null arrives as the text "null".
			Matcher matcher = Utils.regexPattern("^a\\(([\\d]+),'([\\d]+)','([\\w\\d]+\\_[\\d]+)','(#[\\d\\w]+)',([\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+|[\\-\\d]+\\.[\\d]+),([\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+|[\\-\\d]+\\.[\\d]+),(null|[\\-\\d]+|[\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+\\.[\\d]+),(null|[\\-\\d]+|[\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+\\.[\\d]+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Unescapes \' and then \\ in the annotation text, in the same order as
				// parseInsertUserV7.
				String annotationText = matcher.group(9).replace("\\'", "'").replace("\\\\", "\\");
				ANWAnnotation annotation = new ANWAnnotation(Integer.parseInt(matcher.group(1)), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5), matcher.group(6), matcher.group(7), matcher.group(8), annotationText);

				ANWController.getInstance().addAnnotation(annotation);
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseDeleteAnnotation(StringBuffer stringBuffer) {
		try {
			// dA('id','n_n'): the second value may be empty, in which case deleteAnnotation
			// receives "".
			Matcher matcher = Utils.regexPattern("^dA\\('(\\d+)','(\\d+\\_\\d+|)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				ANWController.getInstance().deleteAnnotation(matcher.group(1), matcher.group(2));
				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Unlike the other dispatchers, this one does not call the superclass. Only clear, the
	 * unquoted naC form and the quoted naC form are tried.
	 */
	@Override
	public boolean parseFirstChatCommand(StringBuffer stringBuffer) {
		return (parseClearChat(stringBuffer) ||
				parseAddChat(stringBuffer) ||
				parseAddChatV7(stringBuffer)
				);
	}

	private boolean parseClearChat(StringBuffer stringBuffer) {
		try {
			// cC(); clears the chat. The pattern has no groups, so only find() is tested.
			Matcher matcher = Utils.regexPattern("^cC\\(\\);", stringBuffer);
			if (matcher.find()) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				ANWController.getInstance().clearChatMessagesOrderReceived();

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	private boolean parseAddChat(StringBuffer stringBuffer) {
		try {
			// naC form with an unquoted message id and recipient values. The time is either
			// Date(...) with seven numbers or null. This form and parseAddChatV7 cannot both
			// match, because the V7 form quotes its id.
			Matcher matcher = Utils.regexPattern("^naC\\((\\d+), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (null|\\d+|-\\d+), (null|\\d+|-\\d+), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (Date\\(\\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+\\)|null)\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
				String messageID = matcher.group(1);
				String message = matcher.group(2);

				String recipientID = matcher.group(3);
				if (recipientID.equals("null")) {
					recipientID = null;
				}

				String recipientName = matcher.group(4);
				if (recipientName.equals("null")) {
					recipientName = null;
				}

				String user = matcher.group(5);

				// isPublic is true whenever a recipient id is present. A recipient of -1 also sets
				// isModerators, and -2 sets isPrivate. For example, a recipient of -2 gives true,
				// false and true for the three flags.
				Boolean isPublic = (recipientID != null);
				Boolean isModerators = (recipientID != null && recipientID.equals("-1"));
				Boolean isPrivate = (recipientID != null && recipientID.equals("-2"));

				// The time is passed as the raw text, so a literal null stays the string "null"
				// rather than becoming a Java null.
				String chatTime = matcher.group(6);

				ANWController.getInstance().addChatMessageOrderReceivedV5(messageID, message, user, recipientID, recipientName, isPublic, chatTime, isModerators, isPrivate);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseAddChatV7(StringBuffer stringBuffer) {
		try {
			// Quoted variant: the id and recipient values are quoted, and the time is any
			// single-quoted text or null, kept with its quotes.
			Matcher matcher = Utils.regexPattern("^naC\\('(\\d+)', '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (null|'\\d+'|'-\\d+'), (null|'\\d+'|'-\\d+'), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', ((?:'[^']*?'|null))\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
				String messageID = matcher.group(1);
				String message = matcher.group(2);

                // String.replace never returns null, so the null check always passes. Only the
                // literal null becomes null once the quotes are stripped.
                String recipientID = matcher.group(3).replace("'", "");
                if (recipientID != null) {
                    if (recipientID.equals("null")) {
                        recipientID = null;
                    }
                }

                String recipientName = matcher.group(4).replace("'", "");
                if (recipientName != null) {
                    if (recipientName.equals("null")) {
                        recipientName = null;
                    }
                }
                
                String messageContent = matcher.group(5);
                if (messageContent != null && !messageContent.isEmpty()) {
                    // Java-style escapes in group 5 are decoded. For example, the two characters
                    // \n become a newline, and \' becomes a quote.
                    messageContent = StringEscapeUtils.unescapeJava(messageContent);
                }

				Boolean isPublic = (recipientID != null);
				Boolean isModerators = (recipientID != null && recipientID.equals("-1"));
				Boolean isPrivate = (recipientID != null && recipientID.equals("-2"));

				String chatTime = matcher.group(6);

				// Passes the decoded group 5 in the third argument, where parseAddChat passes raw
				// group 5. Group 2 is passed undecoded in both.
				ANWController.getInstance().addChatMessageOrderReceivedV5(messageID, message, messageContent, recipientID, recipientName, isPublic, chatTime, isModerators, isPrivate);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Tries the inherited VoIP parsers first, then startVoIp.
	 */
	@Override
	public boolean parseFirstVoipCommand(StringBuffer stringBuffer) {
		return (super.parseFirstVoipCommand(stringBuffer) ||
		        parseStartVOIP(stringBuffer));
	}

	private boolean parseStartVOIP(StringBuffer stringBuffer) {
		try {
			// Five quoted values read with lazy groups, so each value stops at the earliest
			// quote-comma-quote that still lets the rest of the command match.
			Matcher matcher = Utils.regexPattern("^startVoIp\\('(.*?)','(.*?)','(.*?)','(.*?)','(.*?)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				// Only the command name is logged, the arguments carry credentials
				ANWDebug.log(TAG, "Read data:  startVoIp", eSeverityType.INFO);

                // Get values from log
                String hostname = matcher.group(1);
				String port = matcher.group(2);
                String voipUser = matcher.group(3);
                String voipPass = matcher.group(4);
                String confID = matcher.group(5);

                ANWController.getInstance().sendRequestStartVoip(hostname, port, voipUser, voipPass, confID);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	/**
	 * Tries the inherited video parsers first, then start, pause and stop.
	 */
	@Override
	public boolean parseFirstVideoCommand(StringBuffer stringBuffer) {
		return (super.parseFirstVideoCommand(stringBuffer) ||
		        parseStartVideo(stringBuffer) ||
		        parsePauseVideo(stringBuffer) ||
		        parseStopVideo(stringBuffer));
	}

	private boolean parseStartVideo(StringBuffer stringBuffer) {
		try {
			// Eleven quoted values read with lazy groups. All of them are forwarded as strings in
			// the order captured, including flags such as canPublish.
			Matcher matcher = Utils.regexPattern("^startV\\('(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				// Only the command name is logged, the arguments carry credentials
				ANWDebug.log(TAG, "Read data:  startV", eSeverityType.INFO);

				// Get values from log
                String hostname = matcher.group(1);
				String port = matcher.group(2);
                String streamingUser = matcher.group(3);
                String streamingPassword = matcher.group(4);
                String viewMode = matcher.group(5);
                String canPublish = matcher.group(6);
                String canSubscribe = matcher.group(7);
                String sessionid = matcher.group(8);
                String localPort = matcher.group(9);
                String confID = matcher.group(10);
                String isUserVideoMandatory = matcher.group(11);

                ANWController.getInstance().sendRequestStartVideo(hostname, port, streamingUser, streamingPassword,
                                                                  viewMode, canPublish, canSubscribe, sessionid,
                                                                  localPort, confID, isUserVideoMandatory);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}


	private boolean parsePauseVideo(StringBuffer stringBuffer) {
		try {
			// pauseV('x'): the single quoted value is passed unchanged to sendRequestPauseVideo.
			Matcher matcher = Utils.regexPattern("^pauseV\\('(.*?)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
                String videoStopped = matcher.group(1);

                ANWController.getInstance().sendRequestPauseVideo(videoStopped);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

	private boolean parseStopVideo(StringBuffer stringBuffer) {
		try {
			// stopV('x'): the single quoted value is passed unchanged to sendRequestStopVideo.
			Matcher matcher = Utils.regexPattern("^stopV\\('(.*?)'\\);", stringBuffer);
			if (matcher.find() && matcher.groupCount() > 0) {
				ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

				// Get values from log
                String videoStopped = matcher.group(1);

                ANWController.getInstance().sendRequestStopVideo(videoStopped);

				stringBuffer.delete(0, matcher.group(0).length());
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			return false;
		}
	}

}
