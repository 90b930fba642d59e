/*
 * An ArrayAdapter over a caller-owned list of files for a picker. The same list goes to super and
 * into a field, so getView reads whatever the caller puts there. A first row named "|^" is drawn
 * as a ".." entry for the parent folder. Other rows get an icon by extension, plus a size line for
 * files.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldarex.kkdrj.R;

import java.io.File;
import java.util.List;

public class FilePickerAdapter extends ArrayAdapter<File>
{
    private List<File> files;

    public FilePickerAdapter (Context context, List<File> files)
    {
        // android.R.id.text1 is passed to super, but getView is overridden and fills its own
        // holder views instead.
        super(context, R.layout.file_picker_list_item, android.R.id.text1, files);
        this.files = files;
    }

    private class FilePickerViewHolder
    {
        public TextView nameText;
        public ImageView icon;
        public TextView sizeText;
    }

    @Override
    public View getView (int pos, View view, ViewGroup parent)
    {
        FilePickerViewHolder holder = null;

        if (null == view)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_picker_list_item, parent, false);

            holder = new FilePickerViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.file_picker_image);
            holder.nameText = (TextView) view.findViewById(R.id.file_picker_text);
            holder.sizeText = (TextView) view.findViewById(R.id.file_picker_size);

            view.setTag(holder);
        }
        else
            holder = (FilePickerViewHolder) view.getTag();

        File f = files.get(pos);
        // a first entry named "|^" stands for the parent folder
        if (pos == 0 && f.getName().equals("|^"))
        {
            holder.sizeText.setVisibility(View.GONE);
            holder.nameText.setText("..");
            holder.icon.setImageResource(R.drawable.up);
            // Returning early means the marker row is never passed to isFile or length.
            return view;
        }

        holder.nameText.setText(f.getName());
        if (f.isFile())
        {
            // Extension checks are case-sensitive: .RAR or .ZIP get the unknown-file icon.
            if (f.getName().endsWith(".rar"))
                holder.icon.setImageResource(R.drawable.file);
            else
            if (f.getName().endsWith(".zip"))
                holder.icon.setImageResource(R.drawable.icon_zip);
            else
                holder.icon.setImageResource(R.drawable.file_unknown);
            holder.sizeText.setVisibility(View.VISIBLE);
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
