/*
 * Shows a feedback form. Its send button builds an ACTION_SEND intent with a fixed recipient, a
 * fixed subject and the typed text as the body, then opens a chooser. When the chooser returns,
 * the activity closes.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvetia.R;

public class FeedbackActivity extends BaseActivity {

    private String emailBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_feedback);

        Button feedbackButton = (Button) findViewById(R.id.send_feedback_button);
        final EditText feedbackFormText = (EditText) findViewById(R.id.feedback_form);

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailBody = feedbackFormText.getText().toString();

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                String[] email = new String[1];
                email[0] = "feedback@app.example";

                sendIntent.putExtra(Intent.EXTRA_EMAIL, email);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Renvetia Feedback");
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

                // Request code 1 is what onActivityResult matches to close this screen.
                startActivityForResult(Intent.createChooser(sendIntent, ""), 1);
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Feedback");
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not checked, so the activity closes whether the message was sent or
        // cancelled.
        if (requestCode == 1) {
            // Return to previously active activity
            this.finish();
        }
    }
}
