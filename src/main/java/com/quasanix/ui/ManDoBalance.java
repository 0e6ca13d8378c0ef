package com.quasanix.ui;

import android.app.Activity;

/**
 * Not built yet: an open issue completes this screen.
 */
public class ManDoBalance extends Activity {
}
