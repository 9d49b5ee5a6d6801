/*
 * onCreate reads the starting folder, format filter and directory option from the intent, wires
 * the buttons, and lists the start folder through show. show fills the entries list and the
 * adapter in step. A tap on a folder opens it, and any other tap returns that file's path. The up
 * button climbs to the parent folder, cancel returns RESULT_CANCELED, and the OK button is handed
 * to FolderNameConfirmListener.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.pqchat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Picks a file (SELECTION_MODE 1) or names a new one in a chosen folder (mode 0), starting in
 * START_PATH; FORMAT_FILTER limits the files listed to those extensions. The chosen path comes back
 * as RESULT_PATH.
 */
public final class FolderNameActivity extends Activity implements AdapterView.OnItemClickListener {
    EditText nameInput;
    /**
     * The folder currently listed, made absolute once show succeeds; the up step in handleClick
     * starts from it.
     */
    String folderPath;
    private String[] formats;
    private boolean canSelectDir;
    /**
     * Parallel to the adapter's rows: list position i is entries.get(i), so show clears and fills
     * both together.
     */
    private final ArrayList<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_name);
        folderPath = getIntent().getStringExtra("START_PATH");
        if (folderPath == null) {
            folderPath = "/";
        }
        formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
        // When true, tapping a folder returns it as the result instead of opening it.
        canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        nameInput = (EditText) findViewById(R.id.name);
        findViewById(R.id.ok).setOnClickListener(new FolderNameConfirmListener(this));
        findViewById(R.id.cancel).setOnClickListener(new FolderButtonClickListener(this));
        findViewById(R.id.up).setOnClickListener(new FolderButtonClickListener(this));
        // In pick mode the bar for typing a new name is removed.
        if (getIntent().getIntExtra("SELECTION_MODE", 0) == 1) {
            findViewById(R.id.create_bar).setVisibility(View.GONE);
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        show(new File(folderPath));
    }

    /** The cancel and up buttons. */
    static void handleClick(FolderNameActivity activity, View view) {
        if (view.getId() == R.id.up) {
            // getParentFile is null at the filesystem root, so up does nothing there.
            File parent = new File(activity.folderPath).getParentFile();
            if (parent != null) {
                activity.show(parent);
            }
        } else {
            // Any other id is cancel, which hands back the incoming intent unchanged.
            activity.setResult(RESULT_CANCELED, activity.getIntent());
            activity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        // For example, with CAN_SELECT_DIR false a tap on "docs/" lists docs, while a tap on a
        // file ends the screen with its path.
        if (file.isDirectory() && !canSelectDir) {
            show(file);
            return;
        }
        // The result rides on the incoming intent, so the caller's own extras come back beside
        // RESULT_PATH.
        getIntent().putExtra("RESULT_PATH", file.getAbsolutePath());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    // Lists the folder: sub-folders, then the files of an accepted format, each by name.
    private void show(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable folder or a non-directory; the alert shows the
        // path, and folderPath keeps the last folder listed.
        if (files == null) {
            new AlertDialog.Builder(this).setMessage(folder.getAbsolutePath()).setPositiveButton(R.string.ok, new FolderAlertOkListener(this)).show();
            return;
        }
        folderPath = folder.getAbsolutePath();
        ((TextView) findViewById(R.id.path)).setText(folderPath);
        // Files are sorted by path name, so each pass adds its names in that order.
        Arrays.sort(files);
        entries.clear();
        adapter.clear();
        // Pass 0 adds folders with a trailing slash, and pass 1 adds the files that accepted
        // keeps. For example, [b.txt, a, c.jpg] with the filter {"jpg"} lists "a/" and then
        // "c.jpg".
        for (int pass = 0; pass < 2; pass++) {
            for (File file : files) {
                if (file.isDirectory() == (pass == 0) && (pass == 0 || accepted(file.getName()))) {
                    entries.add(file);
                    adapter.add(pass == 0 ? file.getName() + "/" : file.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean accepted(String name) {
        // No filter, or an empty one, accepts every file.
        if (formats == null || formats.length == 0) {
            return true;
        }
        for (String format : formats) {
            // The comparison ignores case and needs the dot, so "Photo.JPG" matches "jpg" but
            // "notjpg" does not.
            if (name.toLowerCase(Locale.ROOT).endsWith("." + format.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
