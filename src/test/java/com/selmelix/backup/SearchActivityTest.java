/*
 * Drives SearchActivity under Robolectric in two ways. One test reaches it as the app does, from
 * the backup screen that MainActivityTest.openBackupScreen opens, and checks where its cancel and
 * back buttons lead. The other builds it bare, cancels at once, and checks that the button text is
 * unchanged once the scan could have acted.
 */
package com.selmelix.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void cancelGoesToTheStartAndBackToTheBackupScreen() throws Exception {
        Activity main = MainActivityTest.openBackupScreen(false);
        main.findViewById(R.id.localbackup).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so the search screen is built with the extras the backup screen put on it.
        Intent toSearch = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();

        search.findViewById(R.id.confirmCancel).performClick();
        // Each click starts one activity, and they are read back in the order they were started:
        // ChooseActivity for cancel, then MainActivity for back.
        assertEquals(ChooseActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        search.findViewById(R.id.back_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelBeforeAnyPhoneAppearsStopsTheScan() throws Exception {
        Activity search = Robolectric.buildActivity(SearchActivity.class).create().get();
        Button confirm = search.findViewById(R.id.confirmCancel);
        confirm.performClick();
        // the scan's first look at the ARP table (which holds a neighbour) would come after 500 ms
        Thread.sleep(1500);
        // The sleep lets the scan's background thread run. idle then runs whatever it posted to
        // the main looper, so a late change to the button would show before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消发送", confirm.getText().toString());
    }
}
