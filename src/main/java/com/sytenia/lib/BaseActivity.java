package com.sytenia.lib;

import android.app.Activity;

/**
 * 应用内各界面的基类
 */
public class BaseActivity extends Activity {
}
