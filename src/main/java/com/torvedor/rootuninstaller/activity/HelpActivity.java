/*
 * Inflates the help layout, installs its toolbar as the action bar and sets the help title; the
 * continue button then opens MainActivity.
 */
package com.torvedor.rootuninstaller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.torvedor.rootuninstaller.R;

/**
 * Shows the app's help on first launch and from the Help menu, then leads on to MainActivity.
 */
public class HelpActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.help_title);
        findViewById(R.id.help_continue_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, MainActivity.class));
                // Finishing right after starting MainActivity takes this screen off the back
                // stack, so back from MainActivity does not land on the help again.
                finish();
            }
        });
    }
}
