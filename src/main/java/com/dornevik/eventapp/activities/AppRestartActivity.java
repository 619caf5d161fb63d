package com.dornevik.eventapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point after a language change: clears the task and opens MainActivity afresh, so every
 * screen is built again with the new locale. Shows nothing itself.
 */
public class AppRestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
