/*
 * Describes one media folder by name or path, a date and an array of MediaItem entries that
 * GridAdapter reads to build image paths. With a name set, item names are used as they stand;
 * otherwise each is joined to the folder path.
 */
package com.qualanor.airbuddy.media;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Folder
{
	final PhotoFragment owner;
	public Folder(PhotoFragment fragment, String name, String path, long date)
	{
		owner = fragment;
		// The constructor leaves items unset, so getItemPath throws NullPointerException until
		// items is assigned.
		children = new ArrayList<MediaItem>();
		this.name=name;
		this.path=path;
		this.date=date;
	}

    String name;
    String path;
    long date;
    MediaItem[] items;
    ArrayList children;

    /**
     * Returns name of the folder
     *
     * @return name string
     */
    public String getName()
    {
        // Matches the characters after the last slash, e.g. /sdcard/DCIM/Camera yields Camera.
        String pattern = "[^\\/]+$";
        // if name not set, extract from path
        if (name != null)
        {
            return name;
        }
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(path);
        if (m.find())
        {
            return m.group(0);
        }
        // Reached when path is empty or ends with a slash; a null path throws in matcher.
        return "";
    }

    /**
     * @return absolute path for the first item
     */
    public String getFirstItemPath()
    {
        // Throws ArrayIndexOutOfBoundsException when items is empty.
        return getItemPath(0);
    }

    /**
     * @param position index of the item
     * @return absolute path for any item
     */
    public String getItemPath(int position)
    {
        // With a non-null name, the item name is returned unchanged, with no folder path added.
        if (name != null)
        {
            return items[position].name;
        }
        // e.g. path /sdcard/DCIM and item a.jpg give /sdcard/DCIM/a.jpg.
        return path + "/" + items[position].name;
    }
}
