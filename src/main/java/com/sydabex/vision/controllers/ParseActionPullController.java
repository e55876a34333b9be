/*
 * Parses an action-pull string, a batch of script-like commands separated by semicolons, and
 * forwards each recognised command to the matching controller. prepareActionString cleans the text
 * and strips a leading shortRefs call and a leading star comment. parseActionPull then loops over
 * one shared StringBuffer, handing it to parseFirstCommand, which tries the parser groups in a
 * fixed order. Each regex parser anchors at the start of the buffer and, on a match, deletes the
 * matched text in place so the next pass sees the following command, while session-ending commands
 * empty the whole buffer. Text that no parser recognises is skipped up to and including the next
 * separator.
 */
package com.sydabex.vision.controllers;

import android.os.Build;

import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.regex.Matcher;

/**
 * Holds no instance state; all parsing state lives in the StringBuffer handed from method to
 * method, and the only fields are two static constants.
 */
public class ParseActionPullController {
    private static final String TAG = ParseActionPullController.class.getSimpleName();

    // separator
    private static final String SEP = ";";

    /***************************************************************************
     *
     * Singleton Pattern Implementation
     *
     **************************************************************************/

    public static ParseActionPullController getInstance()
    {
        // Delegates to VisionParseActionPullController.getInstance(); this class creates no
        // instance of its own here.
        return VisionParseActionPullController.getInstance();
    }

    /***************************************************************************
     * Parse ActionPull
     **************************************************************************/

    public void parseActionPull(String action_pull)
    {
        // Any exception escaping the loop is logged and ends processing of the rest of this batch,
        // while commands already handled keep their effects.
        try {
            //clean comment
            StringBuffer clean_action_pull = prepareActionString(action_pull);

            // A null buffer means prepareActionString failed, and then nothing is parsed.
            if (clean_action_pull != null) {
                ANWDebug.log("ANWRAWDATAALL", clean_action_pull.toString(), ANWDebug.eSeverityType.DEBUG);

                // as the action pull will send multiple commands at one time, this loop parses
                // one command at a time until the rest of the commands (separated by "SEP")
                // in the action pull results have been processed.

                while (clean_action_pull.length() > 0) {

                    ANWDebug.log("XX ANWRAWDATA", clean_action_pull.toString(), ANWDebug.eSeverityType.DEBUG);

                    // On a match the parser has already removed its command from the front of
                    // clean_action_pull, so the loop advances without touching the buffer here.
                    boolean parsed = (parseFirstCommand(clean_action_pull));

                    // If no matches found, we can just skip the next separator
                    if (!parsed) {
                        // indexOf returns -1 when no separator remains, which makes next_index 0.
                        // Example: for "xyz;aH(true);" the separator is at 3, so next_index is 4
                        // and the next pass starts at "aH(true);".
                        int next_index = clean_action_pull.indexOf(SEP) + 1;

                        // protect from corrupt separator
                        if (next_index == 0) {
                            // With no separator left the buffer is emptied, the substring below
                            // then yields an empty buffer, and the loop ends instead of retrying
                            // the same unparsed text forever.
                            clean_action_pull = new StringBuffer("");
                        }
                        clean_action_pull = new StringBuffer(clean_action_pull.substring(next_index));
                    }
                }
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /***************************************************************************
     * Parse Individual Commands
     **************************************************************************/

    private boolean parseFirstCommand( StringBuffer clean_action_pull)
    {
        // Short-circuit OR: the parsers run in this order and the first match ends the attempt, so
        // one call consumes at most one command. The script group runs before the session group,
        // but deleteTry needs "try {" with a space, so "try{parent..." still reaches the session
        // parsers.
        return ((parseFirstScriptCommand(clean_action_pull) || parseFirstAppShareCommand(clean_action_pull)) ||
                (parseFirstMeetingCommand(clean_action_pull) || parseFirstUserCommand(clean_action_pull))  ||
                (parseFirstAudioCommand(clean_action_pull) ||  parseFirstDocShareCommand(clean_action_pull)) ||
                (parseFirstChatCommand(clean_action_pull) || parseFirstSessionCommand(clean_action_pull)) ||
                (parseFirstVoipCommand(clean_action_pull) || parseFirstVideoCommand(clean_action_pull)) ||
                (parseFirstMiscCommand(clean_action_pull)));
    }

    private boolean parseFirstScriptCommand(StringBuffer clean_action_pull)
    {
        return (parseNextScriptSet(clean_action_pull) || deleteStars(clean_action_pull) || deleteTry(clean_action_pull) || deleteCatch(clean_action_pull));
    }

    private boolean parseNextScriptSet(StringBuffer clean_action_pull ) {
        try {
            // Example: "p.peek.nextscriptset=42;" passes "42" to the streaming controller and then
            // removes those 24 characters from the buffer.
            Matcher m = Utils.regexPattern("^p.peek.nextscriptset=(\\d+);", clean_action_pull );

            if (m.find() && m.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + m.group(0), ANWDebug.eSeverityType.INFO);

                VisionStreamingController.getInstance().setNextScriptset(m.group(1));

                // Deletion comes after the controller call; if that call throws, the text stays,
                // false is returned, and the outer loop later skips it by separator.
                clean_action_pull.delete(0, m.group(0).length());

                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean deleteTry(StringBuffer clean_action_pull ) {
        try {

            // Consumes only "try {" and no separator, so the command right after the brace is
            // parsed on the next pass.
            Matcher m = Utils.regexPattern("^try\\ \\{", clean_action_pull );
            if (m.find()) {
                clean_action_pull.delete(0, m.group(0).length());
                return true;
            }

        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean deleteCatch(StringBuffer clean_action_pull ) {
        try {

            // The lazy ".*?" stops at the first "} " after the catch header, and that trailing
            // space is consumed too. Example: "} catch (ex) {} " is removed in full.
            Matcher m = Utils.regexPattern("^\\}\\ catch\\ \\(ex\\)\\ \\{.*?\\}\\ ", clean_action_pull );

            if (m.find()) {
                clean_action_pull.delete(0, m.group(0).length());
                return true;
            }

        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean deleteStars(StringBuffer clean_action_pull) {
        try {
            Matcher m = Utils.regexPattern("^/\\*+\\*/", clean_action_pull );
            if (m.find()) {
                clean_action_pull.delete(0, m.group(0).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    public boolean parseFirstAppShareCommand( StringBuffer clean_action_pull)
    {
        // Tried in the order start, stop, key frame; the first match consumes its command.
        return (parseStartSharingV2(clean_action_pull) || parseStopSharing(clean_action_pull) || parseGetKeyFrame(clean_action_pull));
    }

    private boolean parseGetKeyFrame(StringBuffer clean_action_pull) {
        try {
            Matcher m = Utils.regexPattern("^aKF\\(\\);", clean_action_pull );
            if (m.find()) {
                ANWDebug.log(TAG, "Read data:  " + m.group(0), ANWDebug.eSeverityType.INFO);
                // screen sharing is only available from API level 21 (Lollipop)

                int currentapiVersion = Build.VERSION.SDK_INT;
                // The command is consumed whatever the API level, so below API 21 it is silently
                // dropped rather than left for the separator skip.
                if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                    ScreenSharingController.getInstance().requestKeyFrame();
                }
                clean_action_pull.delete(0, m.group(0).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseStartSharingV2(StringBuffer clean_action_pull) {
        try {
            // Five quoted arguments: two digit-only ids, then URL, title and publisher name, each
            // captured lazily up to the quote the pattern expects next. Example:
            // startSharing('12','34','u','t','p'); gives document_id "12", thumbnail_id "34" and
            // source_url "u".
            Matcher m = Utils.regexPattern("^startSharing\\('(\\d+)','(\\d+)','(.*?)','(.*?)','(.*?)'\\);", clean_action_pull );
            if (m.find() && m.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + m.group(0), ANWDebug.eSeverityType.INFO);

                String document_id = m.group( 1 );
                String thumbnail_id = m.group( 2 );
                String source_url = m.group( 3 );
                String title = m.group( 4 );
                String publisher_name = m.group( 5 );

                VisionAppShareController.getInstance().startAppShare( document_id, thumbnail_id, source_url, title, publisher_name);

                clean_action_pull.delete(0, m.group(0).length());

                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseStopSharing(StringBuffer clean_action_pull) {
        try {
            // Takes no arguments; the exact text "stopSharing();" must lead the buffer.
            Matcher m = Utils.regexPattern("^stopSharing\\(\\);", clean_action_pull );
            if (m.find()) {
                ANWDebug.log(TAG, "Read data:  " + m.group(0), ANWDebug.eSeverityType.INFO);
                VisionAppShareController.getInstance().stopAppShare();

                clean_action_pull.delete(0, m.group(0).length());

                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }



    /***************************************************************************
     *
     * Meeting commands AP
     *
     **************************************************************************/
    public boolean parseFirstMeetingCommand( StringBuffer clean_action_pull)
    {
        return parseMeetingTitle(clean_action_pull);
    }

    private boolean parseMeetingTitle(StringBuffer clean_action_pull) {
        try {

            // sT('<title>')

            Matcher m = Utils.regexPattern( "^sT\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);", clean_action_pull );
            // The pattern accepts a single-quoted string in which backslash escapes are allowed,
            // and group 1 keeps the backslashes as sent. Example: sT('Team\'s call'); passes
            // "Team\'s call" with the backslash still in it.
            if (m.find() && m.groupCount() > 0) {

                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                //get the title
                String meeting_title = m.group( 1 );
                VisionConferenceController.getInstance().setMeetingTitle( meeting_title );

                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /***************************************************************************
     *
     * User Commands AP
     *
     **************************************************************************/

    public boolean parseFirstUserCommand( StringBuffer clean_action_pull)
    {
        // Tried in the order pairing code, merge, remove, status update; the first match consumes
        // its command.
        return parsePairingCode(clean_action_pull) || parseMergeUser(clean_action_pull) || parseRemoveUser(clean_action_pull) || parseUpdateMyStatus(clean_action_pull);
    }

    private boolean parseUpdateMyStatus(StringBuffer clean_action_pull) {
        try {
            // uMS('<id>','<id>',<number>,<bool>,<bool>,<bool>,<bool>);

            Matcher m = Utils.regexPattern( "^uMS\\('(\\d+)','(\\d+)',(\\d+),(true|false),(true|false),(true|false),(true|false)\\);", clean_action_pull );
            // Needs two quoted digit ids, one unquoted number and four literal true/false flags.
            // Example: uMS('7','8',2,true,false,false,false); passes ids "7" and "8", role 2,
            // muted true and the other three flags false.
            if (m.find() && m.groupCount() > 0) {

                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                //read params
                String currentUserId = m.group( 1 );
                String secondaryUserId = m.group( 2 );
                // Integer.parseInt throws on a role above Integer.MAX_VALUE; the catch below
                // returns false, the text is not deleted, and the outer loop skips it by
                // separator.
                int current_user_role = Integer.parseInt( m.group( 3 ) );

                boolean current_user_muted = Boolean.parseBoolean( m.group( 4 ) );
                boolean current_user_in_blacklist = Boolean.parseBoolean( m.group( 5 ) );
                boolean current_user_permanently_banned = Boolean.parseBoolean( m.group( 6 ) );
                boolean current_user_inxxxmode = Boolean.parseBoolean( m.group( 7 ));

                // Arguments are passed in the same order as the captured groups 1 to 7.
                VisionConferenceController.getInstance().updateUserStatus(
                            currentUserId,
                            secondaryUserId,
                         current_user_role,
                          current_user_muted,
                      current_user_in_blacklist,
                    current_user_permanently_banned,
                            current_user_inxxxmode
                        );

                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseMergeUser(StringBuffer clean_action_pull ) {
        try {
            //    mU('<id>','<id>');

            Matcher m = Utils.regexPattern( "^mU\\('(\\d+)','(\\d+)'\\);", clean_action_pull );
            // Example: mU('5','9'); passes "5" as user_id and "9" as other_user_id.
            if (m.find() && m.groupCount() > 0) {

                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                String user_id = m.group( 1 );
                String other_user_id = m.group( 2 );

                VisionConferenceController.getInstance().mergeUser(user_id, other_user_id);
                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseRemoveUser(StringBuffer clean_action_pull ) {
        try {
            // rU('<user id>');
            Matcher m = Utils.regexPattern( "^rU\\('(\\d+)'\\);", clean_action_pull );
            if (m.find() && m.groupCount() > 0) {

                ANWDebug.log(TAG, "Remove user:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                //get user id
                String user_id = m.group(1);

                // The user id stays a string; only digits can reach here because of the pattern.
                VisionConferenceController.getInstance().removeUser(user_id);

                //clean the processed data
                clean_action_pull.delete(0, m.group( 0 ).length());

                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parsePairingCode(StringBuffer clean_action_pull ) {
        try {
            // sPC(<id>, '<digits>#');
            Matcher m = Utils.regexPattern( "^sPC\\((\\d+), '(\\d+\\#)'\\);", clean_action_pull );
            // Only group 2 is forwarded, and it keeps its trailing '#'. Example: sPC(3, '5821#');
            // passes "5821#".
            if (m.find() && m.groupCount() > 0) {

                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                //get pairing details
                String pairing_code = m.group(2);
                VisionConferenceController.getInstance().pairingCodeUpdated(pairing_code);

                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    public boolean parseFirstChatCommand( StringBuffer clean_action_pull)
    {
        // Reports no match for any input, so parseFirstCommand moves on to the session parsers.
        return false;
    }

    public boolean parseFirstAudioCommand( StringBuffer clean_action_pull)
    {
        // Mute state is tried before hold state; the first match consumes its command.
        return parseAudioMuted(clean_action_pull) || parseAudioOnHold(clean_action_pull);
    }

    private boolean parseAudioMuted(StringBuffer clean_action_pull) {
        try {
            Matcher m = Utils.regexPattern( "^aU\\('(.*?)'\\);", clean_action_pull );

            if (m.find() && m.groupCount() > 0) {

                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                String mute_mode_string = m.group( 1 );
                // Muted for every value except the exact, case-sensitive string NOMUTE. Example:
                // aU('NOMUTE'); gives false, while aU('MUTE'); or aU(''); gives true.
                boolean mute_mode = !String.valueOf(mute_mode_string).equals("NOMUTE");

                VisionConferenceController.getInstance().audioMutedChange(mute_mode);

                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }

        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseAudioOnHold(StringBuffer clean_action_pull) {
        try {
            // aH(false);
            Matcher m = Utils.regexPattern( "^aH\\((true|false)\\);", clean_action_pull );
            if (m.find() && m.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);
                // Only the literals true or false can reach here, so Boolean.valueOf yields
                // exactly the flag that was sent.
                VisionConferenceController.getInstance().audioOnHoldChange(Boolean.valueOf( m.group( 1 )));
                clean_action_pull.delete(0, m.group(0).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    public boolean parseFirstDocShareCommand( StringBuffer clean_action_pull)
    {
        // Reports no match for any input, so parseFirstCommand moves on to the chat parser.
        return false;
    }

    /***************************************************************************
     *
     * Session Command AP
     *
     **************************************************************************/

    /***
     * Session commands are sent by AP to end the session from the server side.
     * @return true if any of the following commands matched:
     *
     *          "parent.closesession(true)"
     *          "try{parent.closesession(true)"
     *          "try{parent.SessionIsOver("
     *
     */

    private boolean parseFirstSessionCommand(StringBuffer clean_action_pull)
    {
        // Any match here clears the entire buffer, so commands that follow a session-ending
        // command in the same batch are never parsed.
        return (parseCloseSession(clean_action_pull) || parseCloseSessionTry(clean_action_pull) || parseSessionIsOver(clean_action_pull));
    }

    private boolean parseCloseSession(StringBuffer clean_action_pull) {
        try {
            // parent.closesession(true)
            boolean found_match = false;
            // The parent.main form is tried only when this plain form is absent; either one sets
            // found_match.
            Matcher m = Utils.regexPattern( "^parent.closesession\\(true\\)", clean_action_pull );

            if (m.find() ) {
                found_match = true;
            }
            // parent.main.closesession(true)
            else {
                m = Utils.regexPattern( "^parent.main.closesession\\(true\\)", clean_action_pull );

                if (m.find() ) {
                    found_match = true;
                }
            }

            if (found_match) {

                // Order on a match: show the disconnected popup, mark the connection as kicked,
                // then close the server connections with false.
                VisionPopupController
                        .getInstance()
                        .displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED);

                VisionConnectionController cc = VisionConnectionController.getInstance();
                cc.gotKicked( true );
                cc.closeServersConnection( false );

                //clean the processed data
                clean_action_pull.delete(0, clean_action_pull.length());
                clean_action_pull.append("");

                // Returning true with an empty buffer also ends the loop in parseActionPull or
                // parseCloseSessionAction.
                return true;

            }

        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseCloseSessionTry(StringBuffer clean_action_pull) {
        try {
            boolean found_match = false;
            // try{parent.closesession(true)
            Matcher m = Utils.regexPattern( "^try\\{parent.closesession\\(true\\)", clean_action_pull );

            if (m.find() ) {
                found_match = true;
            }
            // try{parent.main.closesession(true)
            else {
                m = Utils.regexPattern( "^try\\{parent.main.closesession\\(true\\)", clean_action_pull );

                if (m.find() ) {
                    found_match = true;
                }
            }

            if (found_match) {
                // Unlike parseCloseSession, this path shows no popup and only calls
                // disconnect(false) before emptying the buffer.
                VisionConnectionController.getInstance().disconnect(false);

                //clean the processed data
                clean_action_pull.delete(0, clean_action_pull.length());
                clean_action_pull.append("");

                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseSessionIsOver(StringBuffer clean_action_pull) {
        try {
            boolean found_match = false;
            // try{parent.SessionIsOver(
            Matcher m = Utils.regexPattern( "^try\\{parent.SessionIsOver\\(", clean_action_pull );

            if (m.find() ) {
                found_match = true;
            }
            // try{parent.main.SessionIsOver(
            else {
                m = Utils.regexPattern( "^try\\{parent.main.SessionIsOver\\(", clean_action_pull );

                if (m.find() ) {
                    found_match = true;
                }
            }

            if (found_match) {

                // Apart from this log line and emptying the buffer, a SessionIsOver match triggers
                // no controller call.
                ANWDebug.log( TAG, "XXX SessionIsOver matched" );

                //clean the processed data
                clean_action_pull.delete(0, clean_action_pull.length());
                clean_action_pull.append("");


                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    public boolean parseFirstVoipCommand( StringBuffer clean_action_pull)
    {
        // Reports no match for any input, so parseFirstCommand moves on to the video parser.
        return false;
    }

    public boolean parseFirstVideoCommand( StringBuffer clean_action_pull)
    {
        // Reports no match for any input, so parseFirstCommand moves on to the misc parsers.
        return false;
    }

    private boolean parseFirstMiscCommand( StringBuffer clean_action_pull)
    {
        // Last group in the chain; if all three fail, parseActionPull falls back to the separator
        // skip.
        return (parseSwitchInterface(clean_action_pull) || parseAckInsertUser(clean_action_pull) || parseReconnectionString(clean_action_pull));
    }

    private boolean parseSwitchInterface(StringBuffer clean_action_pull) {
        try {
            // sI(true);
            Matcher m = Utils.regexPattern( "^sI\\((true|false)\\);", clean_action_pull );
            if (m.find() && m.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);

                // the interface flag is read but not acted upon
                Boolean.valueOf( m.group( 1 )).booleanValue();

                // The command is consumed even though no controller is called, so it is not seen
                // again.
                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseAckInsertUser(StringBuffer clean_action_pull) {
        try {
            // sbrF('users', 4);
            Matcher m = Utils.regexPattern( "^sbrF\\('users', (\\d+)\\);", clean_action_pull );
            if (m.find() && m.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);
                // The acknowledgement is only logged and removed; nothing else happens for it.
                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    private boolean parseReconnectionString(StringBuffer clean_action_pull) {
        try {
            // sRS('<reconnection string>');
            Matcher m = Utils.regexPattern( "^sRS\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);", clean_action_pull );
            // Same escaped single-quoted string pattern as the meeting title, so backslash escapes
            // pass through to the controller unchanged.
            if (m.find() && m.groupCount() > 0) {
                ANWDebug.log(TAG, "Read data:  " + m.group( 0 ), ANWDebug.eSeverityType.INFO);
                String reconnection_string = m.group( 1 );
                VisionConferenceController.getInstance().sendAction_setdReconnectionString( reconnection_string );
                clean_action_pull.delete(0, m.group( 0 ).length());
                return true;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }


    /***************************************************************************
     *
     * Utility methods to handle String data result
     *
     **************************************************************************/

    private StringBuffer prepareActionString(String action_pull)
    {
        try {
            Matcher m_tag;
            StringBuffer results;

            // cleanData runs first, and every regex below tests the cleaned text.
            results = new StringBuffer(Utils.cleanData(action_pull));

            // check to find the shortRefs prefix
            m_tag = Utils.regexPattern("^parent.shortRefs\\(this\\);", results.toString());

            // The parent.main form is tried only when the plain form is absent or its matcher is
            // null.
            if (m_tag == null || !m_tag.find()) {
                m_tag = Utils.regexPattern("^parent.main.shortRefs\\(this\\);", results.toString());
            }

            // remove the shortRefs prefix
            if (m_tag != null) {
                // replaceAll resets the matcher and scans from the start, so the earlier find()
                // does not affect it; if neither form matched, the text comes back unchanged.
                results = new StringBuffer(m_tag.replaceAll(""));
            }

            // check to find tag_comment
            m_tag = Utils.regexPattern("^\\/(\\*+)\\/", results.toString());
            if (m_tag != null) {
                results = new StringBuffer(m_tag.replaceAll(""));
            }
            return results;
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
            // Null signals failure; both callers check for it and then parse nothing.
            return null;
        }
    }

    /***
     * Checks the action pull only for commands that end the session.
     * @return true if a session-ending command was found
     */
    public boolean parseCloseSessionAction(String action_pull)
    {
        // The session parsers keep their side effects here: a close-session match still shows the
        // popup and closes the connections.
        StringBuffer clean_action_pull = prepareActionString(action_pull);

        if (clean_action_pull != null) {
            while (clean_action_pull.length() > 0) {
                // Only the three session parsers run, so every other command is skipped by
                // separator and its action never happens.
                if ((parseCloseSession(clean_action_pull) || parseCloseSessionTry(clean_action_pull)) || parseSessionIsOver(clean_action_pull)) {
                    return true;
                } else {
                    // Same separator skip as in parseActionPull: a missing separator empties the
                    // buffer and ends the loop.
                    int next_index = clean_action_pull.indexOf(SEP) + 1;

                    // protect from corrupt separator
                    if (next_index == 0) {
                        clean_action_pull = new StringBuffer("");
                    }
                    clean_action_pull = new StringBuffer(clean_action_pull.substring(next_index));
                }
            }
        }
        // Reached when the buffer runs out without a session-ending command, or when preparation
        // returned null.
        return false;
    }
}
