package com.sydabex.common.components.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Makes the layouts' plain TextView, Button and EditText with the app's default font. For any
 * other view it returns null, and the inflater makes the view as usual.
 */
public class DefaultFactory implements LayoutInflater.Factory {

    public static final String DEFAULT_FONT = "DefaultFont";

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (FontManager.getInstance().getFont(DEFAULT_FONT) == null) return null;
        TextView view;
        switch (name) {
            case "TextView":
                view = new TextView(context, attrs);
                break;
            case "Button":
                view = new Button(context, attrs);
                break;
            case "EditText":
                view = new EditText(context, attrs);
                break;
            default:
                return null;
        }
        FontManager.getInstance().applyFont(view, DEFAULT_FONT);
        return view;
    }
}
