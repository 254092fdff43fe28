/*
 * Empty Activity subclass that adds no code or behaviour of its own.
 */
package com.selmelix.backup;

import android.app.Activity;

public class ComposeSmsActivity extends Activity {
}
