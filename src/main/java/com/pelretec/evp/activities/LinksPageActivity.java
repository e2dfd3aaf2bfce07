/*
 * Hosts a LinksPageFragment as a welcome page with the toolbar hidden, passing it the launching
 * intent's moduleId and an isWelcomeScreen flag, then shows the data consent dialog; onDestroy
 * unregisters the activity from the database event bus.
 */
package com.pelretec.evp.activities;

import android.os.Bundle;

import com.pelretec.evp.fragments.LinksPageFragment;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.views.ConsentAlertDialog;

import net.triptale.base.R;

public class LinksPageActivity extends PandaFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        hideToolbar();

        // Only on first creation; after a restore the fragment manager re-adds the saved fragment,
        // so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            LinksPageFragment fragment = new LinksPageFragment();
            fragment.setModuleId(getIntent().getStringExtra("moduleId"));

            Bundle args = new Bundle();
            args.putBoolean("isWelcomeScreen", true);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

        new ConsentAlertDialog(this, ConsentAlertDialog.DATA_CONSENT_KEY).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister bus
        getPandaDbEventBus().unregister(LinksPageActivity.this);
    }
}
