/*
 * Builds its screen in code: a path label, an OK button and a list of sub-folder names, with mDir
 * as the one piece of state every action reads or changes. Tapping a row moves mDir to that folder
 * or its parent and calls load, which refills mNames from disk. OK returns mDir to the caller.
 */
package com.selvario.quran_alkareem.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker: starts in the "directoryPath" extra (or the external storage root), lists the
 * sub-folders under "..", and returns the current folder in "directoryPathRet".
 */
public class FileBrowserActivity extends Activity
{

    /**
     * Both the start-folder extra and the result extra are this prefix plus a short name.
     */
    private static final String PREFIX = "com.selvario.quran_alkareem.utils.androidfilebrowser.";

    private File mDir;
    private final ArrayList<String> mNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra(PREFIX + "directoryPath");
        mDir = start == null ? null : new File(start);
        // A missing extra, or a path that is not a directory, falls back to the external storage
        // root.
        if (mDir == null || !mDir.isDirectory())
            mDir = Environment.getExternalStorageDirectory();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mPath = new TextView(this);
        root.addView(mPath);
        Button select = new Button(this);
        select.setText(android.R.string.ok);
        select.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The result is the folder being browsed, not any tapped row.
                setResult(RESULT_OK, new Intent().putExtra(PREFIX + "directoryPathRet", mDir.getAbsolutePath()));
                finish();
            }
        });
        root.addView(select);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String name = mNames.get(position);
                // ".." is listed only when a parent exists, so getParentFile is not null on that
                // branch.
                mDir = "..".equals(name) ? mDir.getParentFile() : new File(mDir, name);
                load();
            }
        });
        // Height 0 with weight 1 lets the list take the space left under the label and the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        load();
    }

    private void load()
    {
        mNames.clear();
        File[] files = mDir.listFiles();
        // listFiles gives null for a folder it cannot read, which then shows only "..".
        if (files != null)
            for (File f : files)
                if (f.isDirectory())
                    mNames.add(f.getName());
        // Sorting happens before ".." is inserted, so ".." stays the first row.
        Collections.sort(mNames, String.CASE_INSENSITIVE_ORDER);
        if (mDir.getParentFile() != null)
            mNames.add(0, "..");
        mPath.setText(mDir.getAbsolutePath());
        // The adapter wraps mNames itself, so a notify is enough to show the new rows.
        mAdapter.notifyDataSetChanged();
    }
}
