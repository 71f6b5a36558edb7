/*
 * Hosts a single AccountProfileFragment in a FrameLayout built in code and given the container id,
 * so the fragment transaction can target it.
 */
package com.quarotor.branded.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quarotor.branded.AccountProfileFragment;
import com.quarotor.branded.R;

// The enterprise flavor's sign-in screen: the account profile form, which closes this screen once saved.
public class EnterpriseAccountLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        // After recreation the fragment manager restores the fragment by itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new AccountProfileFragment()).commit();
        }
    }
}
