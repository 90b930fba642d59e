/*
 * Backs a list view with files kept in case-insensitive name order. Each addFile appends, re-sorts
 * the whole list and notifies the view. getView reuses rows through a holder stored in the view
 * tag. Files get an icon by extension and a size line; folders get a folder icon and no size.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
    private List<File> files;
    private Context context;

    /**
     * A raw Comparator that casts its arguments to File, so the list must hold only Files. Names
     * that differ only in case compare equal, and Collections.sort, being stable, keeps them in
     * insertion order.
     */
    private class FileNameComparator implements Comparator
    {
        public int compareFiles (File file1, File file2)
        {
            return file1.getName ().compareToIgnoreCase (file2.getName ());
        }

        @Override
        public int compare (Object file1, Object file2)
        {
            return compareFiles ((File) file1, (File) file2);
        }
    }

    public File getFile (int pos)
    {
        return files.get(pos);
    }

    private class FileListViewHolder
    {
        public TextView nameText;
        public ImageView icon;
        public TextView sizeText;
    }

    public FileListAdapter (Context context)
    {
        this.context = context;
        files = new ArrayList<File> ();
    }

    public void clear ()
    {
        files.clear ();
        notifyDataSetChanged ();
    }

    /**
     * Sorting on every insert costs a full sort per added file. Only this method is synchronized.
     */
    public synchronized void addFile (File f)
    {
        files.add (f);
        Collections.sort (files, new FileNameComparator ());
        notifyDataSetChanged ();
    }

    @Override
    public int getCount ()
    {
        return files.size ();
    }

    @Override
    public Object getItem (int pos)
    {
        return getFile (pos);
    }

    @Override
    public long getItemId (int pos)
    {
        // The position serves as the id, so ids shift whenever a file sorts in ahead of others.
        return pos;
    }

    @Override
    public View getView (int pos, View view, ViewGroup parent)
    {
        FileListViewHolder holder = null;

        if (null == view)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService (
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate (R.layout.file_picker_list_item, parent, false);

            holder = new FileListViewHolder ();
            holder.icon = (ImageView) view.findViewById (R.id.file_picker_image);
            holder.nameText = (TextView) view.findViewById (R.id.file_picker_text);
            holder.sizeText = (TextView) view.findViewById (R.id.file_picker_size);

            view.setTag (holder);
        }
        else
            holder = (FileListViewHolder) view.getTag ();

        File f = files.get (pos);
        holder.nameText.setText (f.getName());
        if (f.isFile())
        {
            // endsWith is case-sensitive, so A.RAR gets the unknown-file icon.
            if (f.getName ().endsWith(".rar"))
                holder.icon.setImageResource(R.drawable.file);
            else
            if (f.getName ().endsWith(".zip"))
                holder.icon.setImageResource(R.drawable.icon_zip);
            else
                holder.icon.setImageResource(R.drawable.file_unknown);
            holder.sizeText.setVisibility(View.VISIBLE);
            // The size line shows the file length passed through UnrarUtils.formatSize.
            holder.sizeText.setText(UnrarUtils.formatSize(f.length()));
        }
        else
        {
            holder.icon.setImageResource(R.drawable.folder);
            holder.sizeText.setVisibility(View.GONE);
        }

        return view;
    }
}
