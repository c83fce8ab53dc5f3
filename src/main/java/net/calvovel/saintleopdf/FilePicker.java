/*
 * Lists one folder at a time, starting at the external storage root, in a plain list whose rows
 * line up index for index with the entries list. Tapping a folder reloads the list for that
 * folder. Tapping a file ends the activity with RESULT_OK and the file's absolute path.
 */
package net.calvovel.saintleopdf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the device's storage: a folder opens, a file is picked and its path returned as the
 * extra "file_path".
 */
public class FilePicker extends ListActivity {
    File dir;
    /**
     * Kept parallel to the adapter's names: row i shows entries.get(i), and the parent, if there
     * is one, sits at row 0.
     */
    List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFolder(Environment.getExternalStorageDirectory());
    }

    void showFolder(File folder) {
        dir = folder;
        setTitle(dir.getPath());
        entries.clear();
        List<String> names = new ArrayList<>();
        // The root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        // listFiles gives null for a folder that cannot be read, and then only ".." is listed.
        File[] files = dir.listFiles();
        if (files != null) {
            // File sorts by path, so names compare as plain strings with case counted.
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The ".." row holds the parent folder itself, so tapping it goes up one level.
        File f = entries.get(position);
        if (f.isDirectory()) {
            showFolder(f);
            return;
        }
        Intent result = new Intent();
        result.putExtra("file_path", f.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
