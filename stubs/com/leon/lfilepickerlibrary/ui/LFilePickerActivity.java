/*
 * Where the library lets the user browse folder by folder, this stub walks all of external storage
 * at once, on the main thread, and shows one flat, sorted list of matching paths.
 */
package com.leon.lfilepickerlibrary.ui;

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
import android.widget.Toast;

import com.leon.lfilepickerlibrary.utils.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the file-picker library's screen (not served): lists the files under external
 * storage whose extension is one of FILE_TYPES and whose size is bigger than FILE_SIZE (or not
 * bigger, when IS_GREATER is false), and returns the chosen paths, at most MAX_NUM, under
 * RESULT_INFO with RESULT_OK. OK with nothing chosen is refused with a toast.
 */
public class LFilePickerActivity extends Activity {
    private final ArrayList<String> files = new ArrayList<>();
    private final ArrayList<String> chosen = new ArrayList<>();
    private int maxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(Constant.TITLE));
        maxNum = intent.getIntExtra(Constant.MAX_NUM, 1);
        collect(Environment.getExternalStorageDirectory(), intent.getStringArrayExtra(Constant.FILE_TYPES),
                intent.getBooleanExtra(Constant.IS_GREATER, true), intent.getLongExtra(Constant.FILE_SIZE, 0));
        Collections.sort(files);

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, files));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files.get(position);
                if (!chosen.remove(path)) {
                    chosen.add(path);
                }
                // Reaching maxNum returns the choice at once, without OK: with the default of 1,
                // the first tap finishes the screen.
                if (chosen.size() >= maxNum) {
                    done();
                }
            }
        });
        Button ok = new Button(this);
        ok.setText("选中");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chosen.isEmpty()) {
                    Toast.makeText(LFilePickerActivity.this, "请至少选择一个文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                done();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(ok);
        setContentView(layout);
    }

    private void collect(File dir, String[] types, boolean isGreater, long size) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                collect(file, types, isGreater, size);
            } else if (hasType(file.getName(), types) && (file.length() > size) == isGreater) {
                files.add(file.getAbsolutePath());
            }
        }
    }

    private static boolean hasType(String name, String[] types) {
        if (types == null) {
            return true;
        }
        for (String type : types) {
            if (name.toLowerCase().endsWith("." + type.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void done() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(Constant.RESULT_INFO, chosen));
        finish();
    }
}
