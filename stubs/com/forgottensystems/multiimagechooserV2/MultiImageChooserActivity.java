/*
 * Stand-in for the forgottensystems MultiImageChooser library's MultiImageChooserActivity: lists
 * the pictures on the device (the MediaStore's images and the files in the public Pictures
 * folder), lets the user tick several in a list, and on confirm returns their absolute paths as
 * the ArrayList<String> extra MULTIPLEFILENAMES with RESULT_OK. Leaving with Back returns
 * RESULT_CANCELED. The screen is built in code and uses no resources of its own.
 */
package com.forgottensystems.multiimagechooserV2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class MultiImageChooserActivity extends Activity {

    public static final String MULTIPLE_FILENAMES = "MULTIPLEFILENAMES";

    private static final String[] IMAGE_EXTENSIONS = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif"
    };

    private final ArrayList<String> imagePaths = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imagePaths.addAll(findImages());
        ArrayList<String> names = new ArrayList<>();
        for (String path : imagePaths) {
            names.add(new File(path).getName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void returnSelection() {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < imagePaths.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(imagePaths.get(i));
            }
        }
        Intent result = new Intent();
        result.putStringArrayListExtra(MULTIPLE_FILENAMES, selected);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Existing image files from the MediaStore and the Pictures folder, newest first. */
    private ArrayList<String> findImages() {
        Set<String> found = new LinkedHashSet<>();

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (column >= 0 && cursor.moveToNext()) {
                    String path = cursor.getString(column);
                    if (path != null && new File(path).isFile()) {
                        found.add(new File(path).getAbsolutePath());
                    }
                }
            }
        } catch (RuntimeException e) {
            // no MediaStore to ask, or no permission to read it: the Pictures folder still counts
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), found);

        ArrayList<String> paths = new ArrayList<>(found);
        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byDate = Long.compare(new File(b).lastModified(), new File(a).lastModified());
                return byDate != 0 ? byDate : a.compareTo(b);
            }
        });
        return paths;
    }

    private static void collectImages(File dir, Set<String> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectImages(file, found);
            } else if (file.isFile() && isImage(file.getName())) {
                found.add(file.getAbsolutePath());
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
