/*
 * Lays out ChooseActivity's root PercentLinearLayout at exactly 400 by 800 pixels and checks that
 * the phone buttons' sizes and positions come out as percentages of that box.
 */
package com.selmelix.backup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.selmelix.backup.ChooseActivity;
import com.selmelix.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PercentLinearLayoutTest {

    @Test
    public void childrenTakeTheirPercentOfTheLayout() {
        Activity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        View root = (View) activity.findViewById(R.id.oldphone).getParent();
        assertTrue(root instanceof PercentLinearLayout);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // layout is needed for getTop, because measure alone sets only the measured sizes.
        root.layout(0, 0, 400, 800);

        View oldPhone = activity.findViewById(R.id.oldphone);
        // 240 is 60% of the 400 width, and 160 is 20% of the 800 height.
        assertEquals(240, oldPhone.getMeasuredWidth());
        assertEquals(160, oldPhone.getMeasuredHeight());
        // 20% top margin, then the 20% button, then the next one's 10% margin
        assertEquals(160, oldPhone.getTop());
        // 400 = 160 + 160 + 80: the old-phone button's bottom at 320, plus 10% of 800.
        assertEquals(400, activity.findViewById(R.id.newphone).getTop());
    }
}
