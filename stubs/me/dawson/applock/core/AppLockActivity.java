// Stand-in for the outside app-lock library (not available here): the passcode screen. "type" 1000 sets a
// passcode, 1001 turns it off, 1002 changes it, 1003 unlocks the app; "message" is the first prompt.
package me.dawson.applock.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AppLockActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int UNLOCK = 1003;
    private static final int CHECK = 0, NEW = 1, CONFIRM = 2;
    private int type, step;
    private String first;
    private TextView prompt;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", UNLOCK);
        step = type == 1000 ? NEW : CHECK;
        String message = getIntent().getStringExtra("message");
        prompt = new TextView(this);
        prompt.setText(message != null ? message : step == NEW ? "Enter a new passcode" : "Enter the passcode");
        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(prompt);
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        String code = input.getText().toString();
        input.setText("");
        AppLock lock = LockManager.getInstance().getAppLock();
        if (code.isEmpty()) {
            return;
        }
        if (step == CHECK && !lock.check(code)) {
            prompt.setText("Wrong passcode");
        } else if (step == CHECK && type == 1002) {
            step = NEW;
            prompt.setText("Enter a new passcode");
        } else if (step == CHECK) {
            if (type == 1001) {
                lock.clear();
            }
            LockManager.getInstance().locked = false;
            done();
        } else if (step == NEW) {
            first = code;
            step = CONFIRM;
            prompt.setText("Enter the new passcode again");
        } else if (code.equals(first)) {
            lock.set(code);
            done();
        } else {
            step = NEW;
            prompt.setText("Passcodes did not match. Enter a new passcode");
        }
    }

    private void done() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        if (type == UNLOCK) {
            finishAffinity();
        } else {
            finish();
        }
    }
}
