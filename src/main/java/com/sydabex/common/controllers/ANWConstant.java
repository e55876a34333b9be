package com.sydabex.common.controllers;

import android.graphics.Typeface;

/**
 * The app's text typefaces, loaded from the assets when the app is started from a link or its launcher.
 */
public class ANWConstant {
    public static Typeface TYPEFACE_ROBOTO;
    public static Typeface TYPEFACE_ROBOTO_BOLD;
}
