/*
 * Lets the user browse storage volumes and their folders, tick files up to a limit, and return the
 * chosen paths to the caller under the "files" extra with RESULT_OK. Tapping a folder pushes an
 * ItemPos recording the folder being left, the tapped row and its vertical offset onto the front
 * of listPos, then swaps in a fresh FileAdapter for the new path. goBack pops that entry to
 * rebuild the parent list and restore its scroll. The activity and adapter share curPath,
 * listSelect and totalSize, so ticks persist across folder changes.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.Util;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends BaseActivity {

    /**
     * Root marker; both FileAdapter and goBack compare paths to this string exactly, and at this
     * path the adapter lists storage volumes instead of reading the folder.
     */
    public static final String DEFAULT_PATH = "/storage";
    public Context mContext;
    private ListView lvFile;
    private FileAdapter adapter;
    private String curPath;
    private ActionBar bar;
    /**
     * Navigation stack with the newest entry at index 0; it is empty only at the root, which is
     * how goBack decides to finish.
     */
    private List<ItemPos> listPos;
    /**
     * Selected file paths in tap order; kept across folder changes, so one result can mix files
     * from several folders.
     */
    private ArrayList<String> listSelect;
    private TextView tvSize;
    private Button btnSend;
    /**
     * Running byte total of the selected files, raised or lowered by each file's current length on
     * every toggle.
     */
    private long totalSize;
    /**
     * Selection limit from the "max" extra, defaulting to 5 when absent.
     */
    private int max;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_file_chooser);
        mContext = this;
        listPos = new ArrayList<FileChooserActivity.ItemPos>();
        max = getIntent().getIntExtra("max", 5);
        listSelect = new ArrayList<String>();
        bar = (ActionBar) findViewById(R.id.im_actionbar);
        bar.setTitle(getResources().getString(R.string.txt_sd_card));
        // The back arrow stays hidden while at the root, since there is no parent level to return
        // to.
        bar.setLeftGongOrVisibility(View.GONE);
        bar.setLeftListenner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // The right button closes without calling setResult, so the caller receives no file list.
        bar.setRightTxt("取消");
        bar.setRightListenner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The bottom bar with the size label and send button stays hidden until at least one file
        // is ticked.
        findViewById(R.id.rlayout_bottom).setVisibility(View.GONE);
        tvSize = (TextView) findViewById(R.id.tv_size);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("files", listSelect);
                setResult(RESULT_OK, it);
                finish();
            }
        });

        curPath = DEFAULT_PATH;
        lvFile = (ListView) findViewById(R.id.list_file);

        adapter = new FileAdapter(curPath);
        lvFile.setAdapter(adapter);

        lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // Reads from the adapter field, which is replaced on every navigation, so the
                // position always refers to the list currently shown.
                FileAdapter.FileItem item = (FileAdapter.FileItem) adapter.getItem(position);

                if (item == null) {
                    return;
                }
                File file = new File(item.path);
                if (file.isDirectory()) {
                    bar.setLeftGongOrVisibility(View.VISIBLE);
                    bar.setTitle(file.getName());
                    ItemPos ip = new ItemPos();
                    ip.path = curPath;
                    ip.pos = position;
                    // The row's top offset is saved with its position so goBack can place the same
                    // row at the same height; a row 7 tapped at y 240 comes back as row 7, 240 px
                    // from the top.
                    ip.y = v.getY();
                    listPos.add(0, ip);
                    curPath = item.path;
                    // Each folder gets a new adapter rather than reloading the old one, so the
                    // listing is read once when the folder is entered.
                    adapter = new FileAdapter(curPath);
                    lvFile.setAdapter(adapter);
                } else {
                    if (listSelect.contains(item.path)) {
                        listSelect.remove(item.path);
                        totalSize -= file.length();
                    } else {
                        // The limit is checked only when adding; with max 5 and five files ticked,
                        // a sixth tap shows a toast, while unticking stays allowed.
                        if (listSelect.size() >= max) {
                            ToastUtil.showToast(ct, "最多选择" + max + "个文件");
                            return;
                        }
                        listSelect.add(item.path);
                        totalSize += file.length();
                    }
                    // Redraws the rows so the check icons follow listSelect.
                    adapter.notifyDataSetChanged();
                    tvSize.setText(getResources().getString(R.string.txt_select)
                            + Util.formatFileLen(totalSize));
                    // Showing the bar depends only on the count, so unticking the last file hides
                    // the send button again.
                    if (listSelect.size() > 0) {
                        findViewById(R.id.rlayout_bottom).setVisibility(
                                View.VISIBLE);
                    } else {
                        findViewById(R.id.rlayout_bottom).setVisibility(
                                View.GONE);
                    }

                }

            }
        });
    }

    /**
     * Moves up one level: with an empty stack it closes the screen, otherwise it pops the newest
     * ItemPos and rebuilds that folder's list.
     */
    private void goBack() {
        if (listPos.size() == 0) {
            finish();
        } else {
            ItemPos item = listPos.remove(0);
            File file = new File(item.path);
            // Back at the root the title and hidden arrow match their state in onCreate; any other
            // folder shows its own name.
            if (FileChooserActivity.DEFAULT_PATH.equals(file.getPath())) {
                bar.setLeftGongOrVisibility(View.GONE);
                bar.setTitle(getResources()
                        .getString(R.string.txt_sd_card));
            } else {
                bar.setTitle(file.getName());
            }
            curPath = file.getPath();
            adapter = new FileAdapter(curPath);
            lvFile.setAdapter(adapter);
            // Restores the saved scroll, putting the row that was tapped back at its old offset.
            lvFile.setSelectionFromTop(item.pos, (int) item.y);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key walks up the folder stack instead of closing at once, and ends the
            // activity only from the root.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    class FileAdapter extends BaseAdapter {
        List<FileItem> listFiles;

        /**
         * Builds the whole list synchronously in the constructor; a null path leaves it empty.
         */
        public FileAdapter(String path) {
            listFiles = new ArrayList<FileChooserActivity.FileAdapter.FileItem>();
            if (path == null) {
                return;
            }
            // the root level lists the storage volumes instead of the directory contents
            if (DEFAULT_PATH.equals(path)) {
                List<String> list = FilePathUtils.getIntance(ct).getExtSDCardPaths();
                for (String f : list) {
                    FileItem item = new FileItem();
                    item.path = f;
                    listFiles.add(item);
                }
            } else {
                File cur = new File(path);
                File[] files = cur.listFiles();
                // listFiles yields null for an unreadable or non-folder path, which leaves an
                // empty list and skips the sort.
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    FileItem item = new FileItem();
                    item.path = f.getPath();
                    listFiles.add(item);
                }
            }
            // Orders entries with FileItem.compareTo, folders before files.
            Collections.sort(listFiles);
        }

        @Override
        public int getCount() {
            return listFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return listFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Reuses recycled rows; the Holder kept in the view tag avoids repeated findViewById
            // calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.kim_item_file_chooser, null);
                holder = new Holder();
                convertView.setTag(holder);
                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.file_icon);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.file_name);
                holder.ivFlag = (ImageView) convertView
                        .findViewById(R.id.file_flag_icon);
                holder.vTop = convertView.findViewById(R.id.top_div);
                holder.vBottom = convertView
                        .findViewById(R.id.bottom_div);
            } else {
                holder = (Holder) convertView.getTag();
            }

            FileItem item = (FileItem) getItem(position);

            if (holder != null) {
                // Dividers frame the list: the first row hides its top line and only the last
                // shows its bottom line, so three rows show top lines on rows 1 and 2 and a bottom
                // line on row 2.
                if (position == 0) {
                    holder.vTop.setVisibility(View.GONE);
                } else {
                    holder.vTop.setVisibility(View.VISIBLE);
                }
                if (getCount() - 1 == position) {
                    holder.vBottom.setVisibility(View.VISIBLE);
                } else {
                    holder.vBottom.setVisibility(View.GONE);
                }
                if (item != null) {
                    File file = new File(item.path);

                    // Folders show a folder icon and a forward arrow; files show a type icon
                    // chosen from the name, plus a checked or unchecked mark.
                    if (file.isDirectory()) {
                        holder.ivIcon
                                .setImageResource(R.drawable.ic_list_file_type);
                        holder.tvName.setText(file.getName());
                        holder.ivFlag
                                .setImageResource(R.drawable.ic_list_go);
                    } else {
                        holder.ivIcon.setImageResource(FilePathUtils
                                .getFileIcon(file.getName()));
                        holder.tvName.setText(file.getName());
                        if (listSelect.contains(file.getAbsolutePath())) {
                            holder.ivFlag
                                    .setImageResource(R.drawable.ic_list_checked);
                        } else {
                            holder.ivFlag
                                    .setImageResource(R.drawable.ic_list_unchecked);
                        }
                    }
                }
            }
            return convertView;
        }

        class Holder {
            ImageView ivIcon;
            TextView tvName;
            ImageView ivFlag;
            View vTop;
            View vBottom;
        }

        /**
         * Sort key for a listing entry, holding only the path and checking the file system on each
         * comparison.
         */
        class FileItem implements Comparable<FileItem> {
            String path;

            // directories first, then by name
            @Override
            public int compareTo(FileItem other) {
                File fileCur = new File(path);
                File fileP = new File(other.path);
                if (fileCur.isDirectory()) {
                    if (fileP.isFile()) {
                        return -1;
                    } else {
                        // String.compareTo is case-sensitive, so "B" sorts before "a".
                        return fileCur.getName().compareTo(fileP.getName());
                    }
                } else {
                    if (fileP.isDirectory()) {
                        return 1;
                    } else {
                        return fileCur.getName().compareTo(fileP.getName());
                    }
                }
            }
        }

    }

    /**
     * One navigation stack entry: the folder being left, the tapped row index and that row's top
     * offset in pixels.
     */
    class ItemPos {
        String path;
        int pos;
        float y;
    }
}
