/*
 * Holds one media entry's name, used to form image paths, and its size, which EntryComparator
 * sorts on.
 */
package com.qualanor.airbuddy.media;

class MediaItem
{
	String name;
	long size;
	final PhotoFragment owner;
    public MediaItem(PhotoFragment fragment, String name, long size)
    {
    	this.owner = fragment;
        this.name = name;
        this.size = size;
    }
}
