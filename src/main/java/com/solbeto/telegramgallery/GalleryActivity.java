/*
 * Lists the file path of every image in the media store as a checkable row. Ticks are capped at
 * the limit passed through openActivity. The done button returns the checked paths in the PHOTOS
 * extra and finishes. paths and the ListView positions share one index, and checkedPaths relies on
 * that to map ticks back to paths.
 */
package com.solbeto.telegramgallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * 列出相册里的照片路径供勾选，点击完成后以PHOTOS返回所选路径
 */
public class GalleryActivity extends Activity {
    private static final String EXTRA_SINGLE_PHOTO = "singlePhoto";
    private static final String EXTRA_LIMIT = "limit";

    private ListView listView;
    private ArrayList<String> paths;
    private int limit;

    /**
     * Starts the picker for a result; the caller receives the paths in onActivityResult under
     * requestCode.
     */
    public static void openActivity(Activity activity, boolean singlePhoto, int limit, int requestCode) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra(EXTRA_SINGLE_PHOTO, singlePhoto);
        intent.putExtra(EXTRA_LIMIT, limit);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean singlePhoto = getIntent().getBooleanExtra(EXTRA_SINGLE_PHOTO, false);
        // Without a limit extra the cap is Integer.MAX_VALUE, which means no cap in practice.
        limit = getIntent().getIntExtra(EXTRA_LIMIT, Integer.MAX_VALUE);
        paths = loadPhotoPaths();

        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, paths));
        // In single mode the ListView clears the old tick by itself, so the limit check matters
        // only in multiple mode.
        listView.setChoiceMode(singlePhoto ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tick past the limit is taken back.
                if (listView.getCheckedItemCount() > limit) {
                    // Example: with a limit of 3, a fourth tick brings the count to 4, which is
                    // over 3, so that row is unchecked again.
                    listView.setItemChecked(position, false);
                }
            }
        });

        Button doneButton = new Button(this);
        doneButton.setText("完成");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ArrayList<String> is passed to putExtra as a Serializable.
                setResult(RESULT_OK, new Intent().putExtra("PHOTOS", checkedPaths()));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the list take all the space the button leaves.
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(doneButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * 查询媒体库中所有图片的文件路径，查询失败时返回空列表
     */
    private ArrayList<String> loadPhotoPaths() {
        ArrayList<String> result = new ArrayList<String>();
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Index 0 is the DATA column, the only column in the projection.
                    result.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private ArrayList<String> checkedPaths() {
        ArrayList<String> result = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // The array can also hold entries for rows that were unticked again, which is why valueAt
        // is checked; paths come out in ascending row order.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                result.add(paths.get(checked.keyAt(i)));
            }
        }
        return result;
    }
}
