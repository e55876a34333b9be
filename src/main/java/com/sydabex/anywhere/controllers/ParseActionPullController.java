package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.regex.Matcher;

/**
 * 
 * The Class ParseActionPullController.
 * 
 * Parser of last pull answered data
 * 
 * The Streaming answers a pull request with a bunch of script commands separated by ";".
 * ParseActionPullController receives each action pull string.
 * The string is then parsed by Pattern rules and if an action matched the matching controller action is called.
 * Commands that match no rule are skipped up to the next separator.
 * 
 */
public class ParseActionPullController {
	
	/**
	 * Separator string usually ;
	 */
	private static final String SEP=";";
	
	/**
	 * Tag
	 */
	private static final String TAG = ParseActionPullController.class.getSimpleName();

	/**
	 * Singleton method.
	 *
	 * @return the single instance of ParseActionPullController
	 */
	public static ParseActionPullController getInstance() {
		return ANWParseActionPullController.getInstance();
	}

	/**
	 * Overlay method to splits the action string into multiple commands separated ";" and test each subString individually.
	 *
	 * @param actionString The Action String
	 */
	public void parseActionPull(String actionString) {
		// Any exception outside the individual parsers ends the whole pull, and the commands still
		// left in the buffer are dropped.
		try {
			StringBuffer sb = prepareActionString(actionString);
			if (sb == null)
				return;

			boolean ok = true;
			ANWDebug.log("ANWRAWDATAALL", sb.toString(), ANWDebug.eSeverityType.DEBUG);
			// Each pass must shrink the buffer or the loop never ends. A parser that returns true
			// always removes a non-empty match from the front, or clears the buffer, and a miss
			// skips up to the next separator.
			while (sb.length() > 0) {
				ANWDebug.log("XX ANWRAWDATA", sb.toString(), ANWDebug.eSeverityType.DEBUG);
				ok = parseFirstCommand(sb);
				if (!ok) {
					// The skip keeps the text after the separator. For example, "xx(1);aH(true);"
					// gives idx 6, so the buffer becomes "aH(true);". A separator inside a quoted
					// argument also counts, so an unmatched command can be cut partway through.
					int idx = sb.indexOf(SEP) + 1; // Because if not found the return is -1

					if (idx == 0)
						sb = new StringBuffer(""); // => Finishes the while as the substring would create an exception
					else
						sb = new StringBuffer(sb.substring(idx));
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
	}
	

	/**
	 * Method that tests each command category against the start of the buffer.
	 * Returns false if no category has found a valid pattern.
	 * On parseActionPull this result is used to skip to the next SEP in the commands.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseFirstCommand(StringBuffer sb) {
		// The categories are tried in this order, and the first true stops the chain, so each pass
		// consumes at most one command. Every pattern is anchored with "^", so order only matters
		// when two patterns could match the same start.
		boolean res = false;
		res = parseFirstScriptCommand(sb);
		res = res || parseFirstAppShareCommand(sb);
		res = res || parseFirstMeetingCommand(sb);
		res = res || parseFirstUserCommand(sb);
		res = res || parseFirstAudioCommand(sb);
		res = res || parseFirstDocShareCommand(sb);
		res = res || parseFirstChatCommand(sb);
		res = res || parseFirstSessionCommand(sb);
		res = res || parseFirstVoipCommand(sb);
		res = res || parseFirstVideoCommand(sb);	
		res = res || parseFirstMiscCommand(sb);
		return res;
	}
	
	/**
	 * Method that check for matching scripts.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseFirstScriptCommand(StringBuffer sb) {
		boolean res;
		res=parseNextScriptSet(sb);
		res=res || deleteStars(sb);
		res=res || deleteTry(sb);
		res=res || deleteCatch(sb);
		return res;
	}
	
	/**
	 * Method that passes the next script set number to the streaming controller
	 * and notifies the main controller.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseNextScriptSet(StringBuffer sb) {
		try {
			String regex = "^p.peek.nextscriptset=(\\d+);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					ANWStreamingController.getInstance().setNextScriptset(res.group(1));
					sb.delete(0, res.group(0).length());
					// The notification runs after the command has been removed from the buffer.
					ANWController.getInstance().nextScriptSetReceived();
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Delete the begining of script before Try.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean deleteTry(StringBuffer sb) {
		/*
		 * this command should be delete
		 * try {
		 */
		try {
			// This requires a space before the brace. "try{" without a space is left for the
			// session parsers, which match "try{parent.main...".
			String regex = "^try\\ \\{";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				sb.delete(0, res.group(0).length());
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that removes script.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean deleteCatch(StringBuffer sb) {
		/*
		 * this command should be delete
		 * } catch (ex) { ... } 
		 */
		try {
			// The lazy ".*?" stops at the first "} ", so the removal ends at the first closing
			// brace followed by a space. For example, "} catch (ex) { a(); } b" leaves "b".
			String regex = "^\\}\\ catch\\ \\(ex\\)\\ \\{.*?\\}\\ ";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				sb.delete(0, res.group(0).length());
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that removes stars.
	 * Removes an empty comment made of a slash, one or more stars and a closing slash
	 * at the start of the buffer.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean deleteStars(StringBuffer sb) {
		/*
		 * this command should be delete /*****\/
		 */
		try {
			// At least two stars are needed, so the shortest match is four characters long.
			String regex = "^/\\*+\\*/";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				sb.delete(0, res.group(0).length());
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that test whether there is an matching appshareCommand 
	 * by testing startSharing, stopSharing and keyframe commands.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	public boolean parseFirstAppShareCommand(StringBuffer sb) {
		boolean res;
		res = parseStartSharingV2(sb);
		res = res || parseStopSharing(sb);
		res = res || parseGetKeyFrame(sb);
		return res;
	}
	
	/**
	 * Method that consumes the keyframe command.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseGetKeyFrame(StringBuffer sb) {
		try {
			String regex = "^aKF\\(\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
				sb.delete(0, res.group(0).length());
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that starts the appshare with the five parameters of the startSharing command.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseStartSharingV2(StringBuffer sb) {
		try {
			// The first two arguments must be digits only. The other three are matched lazily up
			// to the next "','" or "');", so a value containing that sequence would be cut short.
			String regex = "^startSharing\\('(\\d+)','(\\d+)','(.*?)','(.*?)','(.*?)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					String instanceId = res.group(1);
					String shareId = res.group(2);
					String title = res.group(3);
					String shareServerIp = res.group(4);
					String shareServerPort = res.group(5);
					
					ANWAppShareController.getInstance().startAppShare(instanceId, shareId, title, shareServerIp, shareServerPort);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that stops the appshare.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseStopSharing(StringBuffer sb) {
		try {
			String regex = "^stopSharing\\(\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
				ANWAppShareController.getInstance().stopAppShare();
				sb.delete(0, res.group(0).length());
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that check if there is a match in the actionPull processed to set the meeting title.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	public boolean parseFirstMeetingCommand(StringBuffer sb) {
		boolean res;
		res = parseMeetingTitle(sb);
		return res;
	}
	
	/**
	 * Method that parses the meetingtItle, sets it to conference title.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseMeetingTitle(StringBuffer sb) {
		try {
			// The argument is a single-quoted string in which a backslash escapes the next
			// character, so an escaped quote does not end it. The escapes are kept as they are.
			// For example, sT('It\'s'); gives the title It\'s.
			String regex = "^sT\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					String title = res.group(1);
					ANWConferenceController.getInstance().setMeetingTitle(title);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that check for pairingCode, mergeUser, removeUser and updateMyStatus command variants.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	public boolean parseFirstUserCommand(StringBuffer sb) {
		boolean res;
		res = parsePairingCode(sb);
		res = res || parseMergeUser(sb);
		res = res || parseRemoveUser(sb);
		res = res || parseUpdateMyStatus(sb);
		return res;
	}
	
	/**
	 * Method that parse UpdateMyStatus and passes the status to the conference controller.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseUpdateMyStatus(StringBuffer sb) {
		try {
			String regex = "^uMS\\('(\\d+)','(\\d+)',(\\d+),(true|false),(true|false),(true|false),(true|false)\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					String userWebId = res.group(1);
					String userAudioId = res.group(2);
					// A digit run too long for an int throws NumberFormatException. It is caught
					// below, so the method returns false and the outer loop skips this command.
					int callType = Integer.parseInt(res.group(3));
					boolean isMuted = Boolean.parseBoolean(res.group(4));
					boolean isHeldOn = Boolean.parseBoolean(res.group(5));
					boolean isMoving = Boolean.parseBoolean(res.group(6));
					boolean isInLobby = Boolean.parseBoolean(res.group(7));
					
									
					// The controller is called before the delete. If it throws, the buffer stays
					// untouched, the remaining parsers are tried on it, and without a match the
					// command is skipped to the next separator.
					ANWConferenceController.getInstance().updateUserStatus(userWebId, userAudioId, callType, isMuted, isHeldOn, isMoving, isInLobby);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that starts the process of merging two users.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseMergeUser(StringBuffer sb) {
		try {
			String regex = "^mU\\('(\\d+)','(\\d+)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "XXX Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					String srcUserId = res.group(1);
					String userName = res.group(2);
					ANWConferenceController.getInstance().mergeUser(srcUserId, userName);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that removes a user from the userlist.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseRemoveUser(StringBuffer sb) {
		try {
			String regex = "^rU\\('(\\d+)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Remove user:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					ANWConferenceController.getInstance().removeUser(res.group(1));
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that passes the new pairingCode to the conference controller.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parsePairingCode(StringBuffer sb) {
		try {
			// The first number is matched but not used, and the single space after the comma is
			// required. The code that is passed on keeps its trailing "#", for example "1234#".
			String regex = "^sPC\\((\\d+), '(\\d+\\#)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					String pairingCode = res.group(2);
					ANWConferenceController.getInstance().pairingCodeUpdated(pairingCode);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that test the mute and onhold commands.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	public boolean parseFirstAudioCommand(StringBuffer sb) {
		boolean res;
		res = parseAudioMuted(sb);
		res = res || parseAudioOnHold(sb);
		return res;
	}
	
	/**
	 * Method that passes the audio muted state to the conference controller.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseAudioMuted(StringBuffer sb) {
		try {
			String regex = "^aU\\('(.*?)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					// Only the exact value NOMUTE means unmuted. Any other value, including an
					// empty one, reports muted.
					boolean isMute = !String.valueOf(res.group(1)).equals("NOMUTE");
					ANWConferenceController.getInstance().audioMutedChange(isMute);

					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that passes the audio on hold state to the conference controller.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseAudioOnHold(StringBuffer sb) {
		try {
			String regex = "^aH\\((true|false)\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					boolean isOnHold = Boolean.valueOf(res.group(1));
					ANWConferenceController.getInstance().audioOnHoldChange(isOnHold);

					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that tries to find a command closing the session.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseFirstSessionCommand(StringBuffer sb) {
		boolean res;
		res=parseCloseSession(sb);
		res= res || parseCloseSessionTry(sb);
		res = res || parseSessionIsOver(sb);
		return res;
	}
	
	/**
	 * Method that shows the disconnected popup, marks the user as kicked and closes the server connections.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseCloseSession(StringBuffer sb) {
		try {
			// Only the start of the command up to the closing parenthesis has to match; the whole
			// buffer is then cleared.
			String regexjwa = "^parent.main.closesession\\(true\\)";
			boolean res = Utils.regexPattern(regexjwa, sb).find();
	
			if (!res) {
				String regex = "^parent.main.closesession\\(true\\)";
				res = Utils.regexPattern(regex, sb).find();
			}
			if (res) {
				ANWPopupController.getInstance().displayGlobalPopup(ANWPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED);
				
				AnywhereConnectionController.getInstance().gotKicked(true);
				AnywhereConnectionController.getInstance().closeServersConnection(false);
				// A close command drops everything after it in this pull, and the emptied buffer
				// ends the caller's loop.
				sb.delete(0, sb.length());
				sb.append("");
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that disconnects when the close session command is wrapped in a try block.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseCloseSessionTry(StringBuffer sb) {
		try {
			String regex = "^try\\{parent.main.closesession\\(true\\)";
			Matcher res = Utils.regexPattern(regex, sb);

			if (res.find()) {
				// This variant only disconnects and does not show the disconnected popup.
				AnywhereConnectionController.getInstance().disconnect(false);
				sb.delete(0, sb.length());
				sb.append("");
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	
	/**
	 * Method that parses the session over command and requests a reconnection.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseSessionIsOver(StringBuffer sb){
		try {
			String regex = "^try\\{parent.main.SessionIsOver\\(";
			Matcher res = Utils.regexPattern(regex, sb);

			if (res.find()) {
				ANWDebug.log(TAG, "XXX SessionIsOver matched");
				// The rest of the buffer is discarded once the reconnection has been requested.
				ANWStreamingController.getInstance().requestReconnection(null, true);
				sb.delete(0, sb.length());
				sb.append("");
				return true;
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that test various variants such as switchInterface, ackInserUser and receonnectionString.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseFirstMiscCommand(StringBuffer sb) {
		boolean res;
		res = parseSwitchInterface(sb);
		res = res || parseAckInsertUser(sb);
		res = res || parseReconnectionString(sb);
		return res;
	}
	
	/**
	 * Method that sets the user audio mode of the conference.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseSwitchInterface(StringBuffer sb) {
		try {
			String regex = "^sI\\((true|false)\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					// The boolean is passed straight through as the user audio mode; any text
					// other than true or false does not match.
					boolean audioMode = Boolean.valueOf(res.group(1));
					ANWConference.getInstance().setUserAudioMode(audioMode);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}

	/**
	 * Method that sends an acknowledgement to the Streaming.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseAckInsertUser(StringBuffer sb) {
		try {
			// The number is required for a match but not used; any such command only sends the
			// acknowledgement.
			String regex = "^sbrF\\('users', (\\d+)\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					ANWController.getInstance().sendAction_sendAck();
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that passes the reconnection string to the conference controller.
	 *
	 * @param sb the sb
	 * @return true, if successful
	 */
	private boolean parseReconnectionString(StringBuffer sb) {
		try {
			// This uses the same quoted-string rule as the meeting title: backslash escapes are
			// allowed and kept unchanged in the captured string.
			String regex = "^sRS\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";
			Matcher res = Utils.regexPattern(regex, sb);
			if (res.find()) {
				if (res.groupCount() > 0) {
					ANWDebug.log(TAG, "Read data:  " + res.group(0), ANWDebug.eSeverityType.INFO);
					String reconnectionString = res.group(1);
					ANWConferenceController.getInstance().sendAction_setdReconnectionString(reconnectionString);
					sb.delete(0, res.group(0).length());
					return true;
				}
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
		return false;
	}
	
	/**
	 * Method that prepares the action string: cleans the data and removes the leading
	 * shortRefs call and a leading empty star comment.
	 *
	 * @param str the str
	 * @return the string buffer, or null on error
	 */
	private StringBuffer prepareActionString(String str) {
		StringBuffer sb;
		try {
			// Both removals are anchored at the start and applied once each, so only a leading
			// shortRefs call followed by a leading star comment is removed. A star comment placed
			// before the shortRefs call stays, and is removed later by deleteStars.
			sb = new StringBuffer(Utils.cleanData(str));
			String regex = "^parent.main.shortRefs\\(this\\);";
			Matcher res = Utils.regexPattern(regex, sb.toString());
			if (res != null)
				sb = new StringBuffer(res.replaceAll(""));

			String regexstars = "^\\/(\\*+)\\/";
			Matcher resstars = Utils.regexPattern(regexstars, sb.toString());
			if (resstars != null)
				sb = new StringBuffer(resstars.replaceAll(""));

		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
			// A null result tells both callers to stop without parsing anything.
			return null;
		}
		return sb;
	}
	
	/**
	 * Method that runs the session tests on each command and triggers the close session.
	 *
	 * @param str the str
	 * @return true, if successful
	 */
	public boolean parseCloseSessionAction(String str) {
		boolean result = false;
		StringBuffer sb = prepareActionString(str);
		if (sb == null)
			return result;

		while (sb.length() > 0) {
			// This is not a side-effect-free check. A match runs the same popup, kick, disconnect
			// or reconnection calls as in a normal pull. Commands of any other kind are skipped up
			// to the next separator without running.
			if (parseCloseSession(sb) || parseCloseSessionTry(sb) || parseSessionIsOver(sb)) {
				result = true;
				break;
			}
			int idx = sb.indexOf(SEP) + 1; // Because if not found the return is -1
			if (idx == 0)
				sb = new StringBuffer(""); // => Finishes the while as the substring would create an exception
			else
				sb = new StringBuffer(sb.substring(idx));
		}
		return result;
	}

	/**
	 * Placeholder for chat commands; matches nothing.
	 *
	 * @param sb the sb
	 * @return always false
	 */
	public boolean parseFirstChatCommand(StringBuffer sb) {
		// Returning false lets the chain continue with the next category.
		return false;
	}

	/**
	 * Placeholder for document share commands; matches nothing.
	 *
	 * @param sb the sb
	 * @return always false
	 */
	public boolean parseFirstDocShareCommand(StringBuffer sb) {
		return false;
	}

	/**
	 * Placeholder for video commands; matches nothing.
	 *
	 * @param sb the sb
	 * @return always false
	 */
	public boolean parseFirstVideoCommand(StringBuffer sb) {
		return false;
	}

	/**
	 * Placeholder for voip commands; matches nothing.
	 *
	 * @param sb the sb
	 * @return always false
	 */
	public boolean parseFirstVoipCommand(StringBuffer sb) {
		return false;
	}

}
