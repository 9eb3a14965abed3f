/*
 * Lays out the licence text and two buttons in code, with no layout resource. Both buttons set a
 * result and close the screen, and only Accept writes a setting.
 */
package com.aldero.mimevex;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.billing.ActivityBase;
import app.billing.Settings2;

import com.aldero.tellomea.R;

/**
 * Shows the licence. Accept stores SHOW_EULA false and returns RESULT_OK; Decline returns
 * RESULT_CANCELED (MainActivity, request 87, then finishes).
 */
public class EulaActivity extends ActivityBase {
    public Button acceptButton, declineButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setText(R.string.eula_text);
        scroll.addView(text);
        // A height of zero with weight 1 gives the scroll view all the space the buttons leave, so
        // both buttons stay on screen however long the text is.
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        acceptButton = new Button(this);
        acceptButton.setText(R.string.eula_accept);
        acceptButton.setOnClickListener(v -> {
            // The setting is written before setResult and finish, so it is stored even if the
            // caller ignores the result.
            Settings2.getInstance().set(Settings2.SettingKey.SHOW_EULA, false);
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(acceptButton);
        declineButton = new Button(this);
        declineButton.setText(R.string.eula_decline);
        declineButton.setOnClickListener(v -> {
            // Decline leaves SHOW_EULA as it was, so the setting's value does not change.
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(declineButton);
        setContentView(layout);
    }
}
