/*
 * A lazily created singleton that holds one Settings object for the whole process.
 */
package com.sydabex.common.controllers;

import com.sydabex.common.models.Settings;

/**
 * Holds the one Settings of the running session.
 */
public class SettingsController {

    /**
     * Public and not final, so any caller may read this object or replace it.
     */
    public Settings settings = new Settings();

    private SettingsController() {}

    public static SettingsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final SettingsController INSTANCE = new SettingsController();
    }
}
