/*
 * Three independent tests. The first runs the whole photo pick from the app's start: three
 * MediaStore rows, the backup screen's photo button, the GalleryActivity started for result, two
 * rows ticked and confirmed, and the result handed back. It then checks that the picked paths
 * reach the search screen's intent. The second checks that LooperThread runs posted work and drops
 * a task removed before its delay ends. The third checks that AnimatedBitmapDrawable reports a
 * fixed size until a task posted to the main looper changes it.
 */
package com.solbeto.telegramgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selmelix.backup.ChooseActivity;
import com.selmelix.backup.R;
import com.selmelix.backup.SearchActivity;
import com.selmelix.backup.Start;
import com.solbeto.telegramgallery.utils.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void picksPhotosForTheBackup() throws Exception {
        Activity choose = Start.launch();
        // Only DATA is set, and no files exist at these paths. The test checks just the list's row
        // count and the paths handed on.
        for (String path : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            choose.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        choose.findViewById(R.id.oldphone).performClick();
        Activity main = Robolectric.buildActivity(com.selmelix.backup.MainActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();

        main.findViewById(R.id.photoChoose).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The backup screen asks for the gallery's result under request code 1.
        assertEquals(1, request.requestCode);
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, request.intent).setup().get();
        ListView list = find(gallery.getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Rows 0 and 2 are ticked, so a.jpg and c.jpg are picked and b.jpg is left out.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // find returns the first Button in a depth-first walk of the window.
        find(gallery.getWindow().getDecorView(), Button.class).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        // The backup screen's label now carries the count of 2 picked photos.
        assertEquals("点击选择照片,共选择2张照片", ((TextView) main.findViewById(R.id.says4)).getText().toString());
        main.findViewById(R.id.localbackup).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The paths travel as a String ArrayList under photosPath, in the order a then c.
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/c.jpg"), search.getStringArrayListExtra("photosPath"));
    }

    @Test
    public void looperThreadRunsPostedTasksAndDropsRemovedOnes() throws Exception {
        LooperThread thread = new LooperThread("gallery");
        final CountDownLatch ran = new CountDownLatch(1);
        // A one-element array lets the anonymous Runnable set the flag, since captured locals must
        // be effectively final.
        final boolean[] removedRan = {false};
        Runnable removed = new Runnable() {
            @Override
            public void run() {
                removedRan[0] = true;
            }
        };
        thread.postDelayed(removed, 200);
        // The task is removed well inside its 200 ms delay, and the next task is posted with no
        // delay.
        thread.removeTask(removed);
        thread.post(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        // A 5 s limit on await proves the thread's loop runs posted work.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // 400 ms outlasts the removed task's 200 ms delay, so the task would have run by now if
        // the removal had not taken effect.
        Thread.sleep(400);
        assertFalse(removedRan[0]);
    }

    @Test
    public void animatedDrawableLearnsItsSizeThroughTheUiThread() throws Exception {
        Robolectric.buildActivity(ChooseActivity.class).setup();
        // Before anything is decoded, the drawable reports 100 dp for both its intrinsic width and
        // minimum height.
        AnimatedBitmapDrawable drawable = new AnimatedBitmapDrawable(new File("frames"), false);
        assertEquals(UiUtils.dp(100), drawable.getIntrinsicWidth());
        assertEquals(UiUtils.dp(100), drawable.getMinimumHeight());

        drawable.start();
        // Sleeps up to 50 times 100 ms (5 s) while the main looper is empty, and stops as soon as
        // something is posted to it.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
        // the decode posted its frame swap through UiUtils.runOnUiThread
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued task replaces the 100 dp size, and the drawable then reports a width
        // of 0.
        assertEquals(0, drawable.getIntrinsicWidth());
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its children in order, or null if none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
