/*
 * A text view that sets an icon font from the app's assets as its typeface and can draw its text
 * mirrored left to right. The attribute constructors read the mirror flag and font choice from XML
 * before init loads the font, so the choice applies from the start.
 */
package com.sydabex.common.components.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.sydabex.common.R;
import com.sydabex.common.util.ANWDebug;

public class TextViewWithCustomFont extends AppCompatTextView {

    private boolean mMirrored = false;

    /**
     * Font selector from the textFont attribute; it stays 0 when unset, which picks the
     * fontawesome file.
     */
    private int mCustomFontName;

    public TextViewWithCustomFont(Context context) {
        super(context);
        init();
    }

    public TextViewWithCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
        init();
    }

    public TextViewWithCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(attrs);
        init();
    }

    private void init() {
        try {
            String fontName = "fonts/";
            // Values other than 0 or 1 leave the path as the bare fonts folder.
            switch (mCustomFontName) {
                case 0:
                    fontName += "fontawesome-webfont.ttf";
                    break;
                case 1:
                    fontName += "MaterialIcons-Regular.ttf";
                    break;
            }
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), fontName);
            setTypeface(font);
        } catch (Exception e) {
            ANWDebug.log("TextViewWithCustomFont", "A problem occurred while loading custom font");
        }
    }

    private void initAttr(AttributeSet attrs) {
        TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewWithCustomFont);

        mMirrored = mTypedArray.getBoolean(R.styleable.TextViewWithCustomFont_mirrored, false);
        if (mTypedArray.hasValue(R.styleable.TextViewWithCustomFont_textFont)) {
            mCustomFontName = mTypedArray.getInt(R.styleable.TextViewWithCustomFont_textFont, 0);
        }

        // Recycle only after every attribute has been read.
        mTypedArray.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mMirrored) {
            // Flip the text horizontally
            canvas.translate(getWidth(), 0);
            canvas.scale(-1, 1);
        }

        super.onDraw(canvas);
    }
}
