/*
 * Shows one text message taken from the launching intent under ActivityMain.EXTRA_MESSAGE, and
 * closes when the OK button is pressed.
 */
package ua.zt.peha84.rtomaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityMessage extends AppCompatActivity {
    public TextView tvMessage;
    public Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        tvMessage = findViewById(R.id.textView_message);

        btnOK = findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this activity is closed; the message text is not returned anywhere.
                ActivityMessage.this.finish();
            }
        });

        Intent intent = getIntent();
        // If the intent carries no such extra, getStringExtra yields null and the text view is
        // left blank.
        String extra = intent.getStringExtra(ActivityMain.EXTRA_MESSAGE);

        tvMessage.setText(extra);

    }
}
