/*
 * Shows recent history entries, one row each with name, destination, icon and a status line with
 * the date. setItems keeps a reference to the caller's list and notifies the view. getView reuses
 * rows through a holder stored in the view tag.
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

import java.util.ArrayList;
import java.util.List;

public class RecentListAdapter extends BaseAdapter
{
    private List<RecentItem> items;
    private Context context;

    public RecentListAdapter (Context context)
    {
        this.context = context;
        items = new ArrayList<RecentItem> ();
    }

    public void setItems(List<RecentItem> items)
    {
        // The list is kept as given; a null list would make getCount throw.
        this.items = items;
        notifyDataSetChanged();
    }

    private class RecentViewHolder
    {
        public TextView nameText;
        public TextView destText;
        public TextView statusText;
        public ImageView icon;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent)
    {
        RecentViewHolder holder = null;

        if (null == view)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.recent_list_item, parent, false);

            holder = new RecentViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.recent_list_icon);
            holder.nameText = (TextView) view.findViewById(R.id.recent_list_heading);
            holder.destText = (TextView) view.findViewById(R.id.recent_list_dst);
            holder.statusText = (TextView) view.findViewById(R.id.recent_list_status);

            view.setTag(holder);
        }
        else
            holder = (RecentViewHolder) view.getTag();

        RecentItem item = items.get(pos);
        holder.nameText.setText(item.getFileName());
        holder.destText.setText(item.getDestination());
        holder.icon.setImageResource(item.getIconRes());
        // For status 1 the line reads the success title in parentheses, then " | ", then the
        // stored date text.
        holder.statusText.setText(getStatusText(item.getStatus()) + " | " + item.getDateText());

        return view;
    }

    public String getStatusText (int status)
    {
        switch (status)
        {
            // Only the success text is wrapped in parentheses; codes 2 and 3 return bare strings.
            case 1: // success
                return "(" + context.getString(R.string.success_msg_title) + ")";
            case 2:
                return context.getString(R.string.failed_or_error);
            case 3:
                return context.getString(R.string.canceled_str);
            // Any other code yields the literal "Unknown", which does not come from the string
            // resources.
            default:
                return "Unknown";
        }
    }
}
