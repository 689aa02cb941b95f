/*
 * Collects a PIN from a twelve-key grid and fills one of four circles per digit. As soon as the
 * fourth digit is entered it saves the PIN under passValue in the default preferences and closes.
 */
package com.caldelix.transparentv2.lockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.caldelix.transparentv2.R;

// sets the 4-digit PIN of the lock screen
public class ChangePasswordActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Digits entered so far; it never holds more than four, since the activity finishes at four.
     */
    StringBuilder passInput = new StringBuilder();
    ImageView[] circles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        circles = new ImageView[]{(ImageView) findViewById(R.id.circle1), (ImageView) findViewById(R.id.circle2),
                (ImageView) findViewById(R.id.circle3), (ImageView) findViewById(R.id.circle4)};

        // Square cells, a quarter of the screen wide.
        int cellSize = getResources().getDisplayMetrics().widthPixels / 4;
        AbsListView.LayoutParams cellLayoutParams = new AbsListView.LayoutParams(cellSize, cellSize);
        GridView keypad = (GridView) findViewById(R.id.keypad);
        keypad.setAdapter(new KeypadAdapter(this, cellLayoutParams));
        keypad.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow KeypadAdapter: 0-8 are the digits 1-9, 9 is blank, 10 is 0, 11 deletes.
        if (position < 9)
            passInput.append(position + 1);
        else if (position == 10)
            passInput.append(0);
        else if (position == 11 && passInput.length() > 0)
            passInput.deleteCharAt(passInput.length() - 1);

        // Example: after 2 then 7 the input is "27", so circles 0 and 1 are full and circles 2 and
        // 3 are empty.
        for (int i = 0; i < circles.length; i++)
            circles[i].setImageResource(i < passInput.length() ? R.drawable.blue_circle_full : R.drawable.blue_circle);

        // No second entry confirms the PIN; the fourth digit overwrites any stored PIN at once.
        if (passInput.length() == 4) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("passValue", passInput.toString()).apply();
            finish();
        }
    }
}
