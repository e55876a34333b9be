/*
 * Lists the commands MainService runs, each pairing a numeric value with the controller that
 * receives it, or none. MainServiceController.execute passes these constants on to the service.
 * getServiceCommandFromValue turns a number back into its constant by scanning all constants, so
 * the numbers must stay unique.
 */
package com.sydabex.anywhere.service;

import com.sydabex.anywhere.controllers.ANWBackgroundController;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.ANWUserController;
import com.sydabex.anywhere.controllers.ANWWebServicesController;

/**
 * The commands that MainService runs on its thread, each with the controller that handles it;
 * MainService handles those without one.
 */
public enum MainServiceCommands {
    /**
     * Sentinel with value 0 and no controller. getServiceCommandFromValue also returns it for any
     * number that no other constant has.
     */
    NULL(0),

    // Service
    START_SERVICE(1),
    STOP_SERVICE(2),
    START_FOREGROUND(3),
    STOP_FOREGROUND(4),

    // Server commands
    SEND_ACTION(10, ANWServerCommandsController.getInstance()),

    // Streaming
    STREAMING_START(20, ANWStreamingController.getInstance()),
    STREAMING_REFRESH(21, ANWStreamingController.getInstance()),
    STREAMING_STOP(22, ANWStreamingController.getInstance()),
    STREAMING_SESSION_IS_OVER(23, ANWStreamingController.getInstance()),
    STREAMING_WAIT_RECONNECTION(24, ANWStreamingController.getInstance()),
    STREAMING_REQUEST_RECONNECTION(25, ANWStreamingController.getInstance()),

    // Users
    SEND_EVENT_USER_UPDATED(30, ANWUserController.getInstance()),

    // Conference
    ADD_USER(40, ANWConferenceController.getInstance()),
    REMOVE_USER(41, ANWConferenceController.getInstance()),
    MERGE_USER(42, ANWConferenceController.getInstance()),
    UPDATE_USER_STATUS(43, ANWConferenceController.getInstance()),
    PAIRING_CODE(44, ANWConferenceController.getInstance()),
    CONFERENCE_MUTE_CHANGE(45, ANWConferenceController.getInstance()),
    CONFERENCE_LOCK_CHANGE(46, ANWConferenceController.getInstance()),
    CONFERENCE_ONHOLD_CHANGE(47, ANWConferenceController.getInstance()),
    CONFERENCE_RECORDING_CHANGE(48, ANWConferenceController.getInstance()),
    CONFERENCE_TITLE_CHANGE(49, ANWConferenceController.getInstance()),

    // Background manager
    START_BACKGROUND_MANAGER(50, ANWBackgroundController.getInstance()),
    STOP_BACKGROUND_MANAGER(51, ANWBackgroundController.getInstance()),

    // Web methods (the method's value in arg1)
    WEBSERVICES_CALL_WEBMETHOD(60, ANWWebServicesController.getInstance());

    /**
     * Numeric code of the command. It is unique across the constants, which the lookup by value
     * relies on, since the lookup stops at the first match.
     */
    private final int value;
    /**
     * Null for the five constants declared without a controller, from NULL to STOP_FOREGROUND.
     */
    private final IControllerUsedByMainService commandsController;

    MainServiceCommands(int value) {
        this(value, null);
    }

    /**
     * The controllers are fetched once, when this enum is first used.
     */
    MainServiceCommands(int value, IControllerUsedByMainService commandsController) {
        this.value = value;
        this.commandsController = commandsController;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null for the commands that MainService handles itself.
     */
    public IControllerUsedByMainService getCommandsController() {
        return commandsController;
    }

    /**
     * NULL for an unknown value.
     */
    public static MainServiceCommands getServiceCommandFromValue(int value) {
        // Scans the constants in declaration order. For example, 21 matches STREAMING_REFRESH, the
        // eighth constant.
        for (MainServiceCommands command : values()) {
            if (command.value == value) {
                return command;
            }
        }
        // Reached when nothing matches, such as 5 or 26, which fall in the gaps between groups.
        // Callers cannot tell this from a genuine 0.
        return NULL;
    }
}
