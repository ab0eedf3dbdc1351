package com.galdador.wjs2018;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The entry screen after the first-run guide: log in, create an account, or go on to the main
 * screen, whose pages all work without a login.
 */
public class WelcomeActivity extends AActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.welcome_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WelcomeActivity stays open under the login screen.
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.welcome_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, CreateNewAccountActivity.class));
            }
        });
        findViewById(R.id.welcome_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, RaceDrawerActivity.class));
                // Finishing here keeps Back on the main screen from returning to this screen.
                finish();
            }
        });
    }
}
