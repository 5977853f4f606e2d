/*
 * A layout with a single click handler; the activity keeps no state of its own.
 */
package ru.welsavik.alcochecker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.data.AppPreferences;

/**
 * Shown once, on the first launch; its button marks that launch done and opens the scanner.
 */
public class FirstLaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before MainActivity starts, so later launches skip this
                // screen even if the user leaves at once.
                AppPreferences.getInstance(FirstLaunchActivity.this).markFirstLaunchDone();
                startActivity(new Intent(FirstLaunchActivity.this, MainActivity.class));
                // finish() takes this screen off the back stack, so pressing Back in MainActivity
                // does not return here.
                finish();
            }
        });
    }
}
