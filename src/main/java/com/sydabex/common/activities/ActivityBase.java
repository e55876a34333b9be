package com.sydabex.common.activities;

import android.app.Activity;

/**
 * Base of the screens built on the framework Activity rather than on a FragmentActivity: they use
 * the framework action bar and request codes wider than 16 bits.
 */
public abstract class ActivityBase extends Activity {
}
