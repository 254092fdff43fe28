/*
 * Start screen with two icon-font buttons that route the user by role. The old-phone button opens
 * MainActivity and the new-phone button opens NewreceiveActivity. The activity is its own click
 * listener and switches on the tapped view's id.
 */
package com.selmelix.backup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ChooseActivity extends AppCompatActivity implements View.OnClickListener {

    private Button oldPhoneButton;
    private Button newPhoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        initViews();

        oldPhoneButton.setOnClickListener(this);
        newPhoneButton.setOnClickListener(this);
    }

    public void initViews() {
        // The buttons' text is drawn with an asset font so the labels render as icons; initViews
        // must run before onCreate attaches listeners, because the button fields are null until
        // found here.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "backup_reduction/iconfont.ttf");
        oldPhoneButton = (Button) findViewById(R.id.oldphone);
        oldPhoneButton.setTypeface(iconFont);
        newPhoneButton = (Button) findViewById(R.id.newphone);
        newPhoneButton.setTypeface(iconFont);
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls to the default branch and does nothing.
        switch (v.getId()) {
            case R.id.oldphone:
                startActivity(new Intent(ChooseActivity.this, MainActivity.class));
                break;
            case R.id.newphone:
                startActivity(new Intent(ChooseActivity.this, NewreceiveActivity.class));
                break;
            default:
                break;
        }
    }
}
