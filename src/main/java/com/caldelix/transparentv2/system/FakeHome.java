package com.caldelix.transparentv2.system;

import android.app.Activity;

// needed as option to change the app being launched when home button pressed (default launcher)
public class FakeHome extends Activity {
}
