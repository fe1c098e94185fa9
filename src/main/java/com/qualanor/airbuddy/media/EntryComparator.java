/*
 * Orders MediaItem objects by ascending size through a raw Comparator that casts both arguments
 * before comparing.
 */
package com.qualanor.airbuddy.media;

import java.util.Comparator;

class EntryComparator implements Comparator
{
	final PhotoFragment owner;
	EntryComparator(PhotoFragment fragment)
	{
		owner = fragment;
	}

	@Override
	public int compare(Object a, Object b)
	{
		// Any argument that is not a MediaItem throws ClassCastException here.
		return compareEntries((MediaItem) a, (MediaItem) b);
	}
	/**
	 * Compares two entries by size
	 */
	public int compareEntries(MediaItem a, MediaItem b)
	{
		// An explicit three-way test avoids narrowing a long difference to int, which could
		// overflow; e.g. sizes 5 and 9 give -1.
		return (a.size < b.size) ? -1 : (a.size == b.size ? 0 : 1);
	}
}
