package net.dravivan.sdk;

import android.app.Activity;

/** The host app's MainActivity, which a push opens when no activity is stored. */
public class MainActivity extends Activity {
}
