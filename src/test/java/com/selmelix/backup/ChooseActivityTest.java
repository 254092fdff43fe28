/*
 * Launches the app through Start and checks that it lands on ChooseActivity under BaseApplication.
 * It then clicks oldphone and newphone and checks that they start MainActivity and
 * NewreceiveActivity. getNextStartedActivity removes each recorded intent, so each assertion sees
 * only the intent from the click just before it.
 */
package com.selmelix.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest {

    @Test
    public void startShowsChooseActivityWhoseButtonsOpenBothSides() throws Exception {
        Activity activity = Start.launch();
        assertEquals(ChooseActivity.class, activity.getClass());
        assertEquals(BaseApplication.class, activity.getApplication().getClass());

        activity.findViewById(R.id.oldphone).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.newphone).performClick();
        assertEquals(NewreceiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
