package com.vellevio.workplace.core.test.stubs;

import android.app.Activity;

/**
 * A test {@link android.app.Activity} to enable testing of UI components.
 */
public class StubActivity extends Activity {}
