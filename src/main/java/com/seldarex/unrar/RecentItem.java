/*
 * Holds one history entry and works out its display values once, at construction: the file name
 * after the last '/', an icon from the lower-cased extension, and the date as "dd-MMM-yyyy HH:mm"
 * text.
 */
package com.seldarex.unrar;

import com.seldarex.kkdrj.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecentItem
{
    private String fileName;
    private String destination;
    private int status; // success, failed, canceled
    private int iconRes;
    private String dateText;
    private String path;
    private int type;


    public RecentItem (int type, String path, String dst, int status, long date)
    {
        this.path = path;
        this.type = type;
        // Without a '/', lastIndexOf gives -1 and the whole path is kept; /sd/a.rar gives a.rar.
        fileName = path.substring(path.lastIndexOf('/') + 1);
        // The extension test is lower-cased, so A.ZIP still gets the zip icon.
        iconRes = fileName.toLowerCase().endsWith(".zip") ? R.drawable.icon_zip :
                fileName.toLowerCase().endsWith(".rar") ? R.drawable.file : R.drawable.file_unknown;
        this.destination = dst;
        this.status = status;
        dateText = formatDate(date);
    }

    private String formatDate (long time)
    {
        Date date = new Date(time);
        // Creates a new formatter on each call, using the default locale and time zone.
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(date);
    }

    public String getFileName ()
    {
        return fileName;
    }

    public int getIconRes ()
    {
        return iconRes;
    }

    public String getDestination ()
    {
        return destination;
    }

    public int getStatus ()
    {
        return status;
    }

    public String getDateText ()
    {
        return dateText;
    }
}
