package com.sydabex.common.components.fonts;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts by name, read once from an xml resource of
 * {@code <font name="..." asset="fonts/....ttf"/>} elements, and applied to text views.
 */
public class FontManager {

    private static final String TAG = FontManager.class.getSimpleName();

    private final Map<String, Typeface> mFonts = new HashMap<>();
    private boolean mInitialized = false;

    private FontManager() {}

    public static FontManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Called by every screen; only the first call reads the list.
     */
    public synchronized void initialize(Context context, int xmlResId) {
        if (mInitialized) return;
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "font".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    String asset = parser.getAttributeValue(null, "asset");
                    mFonts.put(name, Typeface.createFromAsset(context.getAssets(), asset));
                }
            }
            mInitialized = true;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        } finally {
            parser.close();
        }
    }

    public synchronized Typeface getFont(String fontName) {
        return mFonts.get(fontName);
    }

    /**
     * Sets the font on a text view, or on every text view under a view group, keeping each
     * view's bold or italic style. An unknown name changes nothing.
     */
    public void applyFont(View view, String fontName) {
        Typeface font = getFont(fontName);
        if (font == null || view == null) return;
        applyFont(view, font);
    }

    private void applyFont(View view, Typeface font) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            textView.setTypeface(font, current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), font);
            }
        }
    }

    private static class LazyHolder {
        static final FontManager INSTANCE = new FontManager();
    }
}
