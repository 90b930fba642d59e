/*
 * Feeds an adapter view with archive entries: setItems sorts the given list in place and
 * refreshes, and getView binds each entry to a recycled row showing an icon, the name, an optional
 * size and a checkbox. Ticking a checkbox writes straight into that entry's checked field and asks
 * the hosting ArchiveBrowserList to update its selection bar. hasCheckedItems reads those same
 * fields back.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List of archive entries. After setItems, entries with directory set come first and are drawn as
 * folders with no size; the others get an icon chosen by extension plus their size.
 */
public class ArchiveBrowserAdapter extends BaseAdapter {

    /**
     * Holds a row's child views, found once when the row is inflated and kept as the row's tag, so
     * recycled rows skip the lookups.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView sizeText;

        public CheckBox checkBox;
    }

    private Context context;

    /**
     * Starts empty, so getCount returns 0 before setItems; after setItems it is the caller's own
     * list rather than a copy.
     */
    private List<ExtendedFileInfo> items;

    public ArchiveBrowserAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * The sort reorders the caller's list, so the caller sees the new order too; a null list
     * throws from the sort.
     */
    public void setItems(ArrayList<ExtendedFileInfo> items) {
        this.items = items;
        Collections.sort(items, new EntryComparator());
        notifyDataSetChanged();
    }

    /**
     * Stops at the first checked entry; an empty list gives false.
     */
    public boolean hasCheckedItems() {
        for (ExtendedFileInfo path : items) {
            if (path.checked) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position doubles as the id, so an entry's id changes whenever setItems reorders the
     * list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.archive_browser_item, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) row.findViewById(R.id.file_picker_image);
            holder.nameText = (TextView) row.findViewById(R.id.file_picker_text);
            holder.sizeText = (TextView) row.findViewById(R.id.file_picker_size);
            holder.checkBox = (CheckBox) row.findViewById(R.id.browser_file_selected);
            final ViewHolder rowHolder = holder;
            // The listener is attached once per inflated row and reads the entry from the checkbox
            // tag when it fires, so it updates whichever entry the row shows at that moment. The
            // cast requires the adapter's context to be an ArchiveBrowserList.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ExtendedFileInfo path = (ExtendedFileInfo) rowHolder.checkBox.getTag();
                    path.checked = (compoundButton.isChecked());
                    ((ArchiveBrowserList) context).updateSelectionBarVisibility();
                }
            });
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // The tag must be set before setChecked below: setChecked can fire the listener, which
        // then writes the state into this entry and not into the one the recycled row showed
        // before.
        holder.checkBox.setTag(items.get(position));
        ExtendedFileInfo ent = items.get(position);
        holder.checkBox.setChecked(ent.checked);
        holder.nameText.setText(ent.name);
        // Extension checks are case-sensitive, so "A.RAR" gets the unknown-file icon. Size
        // visibility is set in both branches because a recycled folder row may have hidden it.
        if (!ent.directory) {
            if (ent.name.endsWith(".rar")) {
                holder.icon.setImageResource(R.drawable.file);
            } else if (ent.name.endsWith(".zip")) {
                holder.icon.setImageResource(R.drawable.icon_zip);
            } else {
                holder.icon.setImageResource(R.drawable.file_unknown);
            }
            holder.sizeText.setVisibility(View.VISIBLE);
            holder.sizeText.setText(UnrarUtils.formatSize(ent.size));
        } else {
            holder.icon.setImageResource(R.drawable.folder);
            holder.sizeText.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Entries with directory set come first; within each group, order is by name ignoring case.
     */
    private class EntryComparator implements Comparator {

        /**
         * Example: folders "b" and "A" with the file "a.rar" sort as A, b, a.rar, since a folder
         * always precedes a file and names are then compared without case; names equal apart from
         * case give 0.
         */
        public int compareEntries(ExtendedFileInfo a, ExtendedFileInfo b) {
            if (a == b) {
                return 0;
            }
            if (a.directory && b.directory == false) {
                return -1;
            } else if (a.directory == false && b.directory) {
                return 1;
            } else {
                return a.name.compareToIgnoreCase(b.name);
            }
        }

        /**
         * Anything other than an ExtendedFileInfo throws ClassCastException here, because the
         * comparator is raw.
         */
        @Override
        public int compare(Object item1, Object item2) {
            return compareEntries((ExtendedFileInfo) item1, (ExtendedFileInfo) item2);
        }
    }

}
