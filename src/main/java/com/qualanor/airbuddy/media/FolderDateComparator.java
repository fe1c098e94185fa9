/*
 * Orders photo folders newest first by their date field.
 */
package com.qualanor.airbuddy.media;

import java.util.Comparator;

class FolderDateComparator implements Comparator<Object>
{

	final PhotoFragment	fragment;

	FolderDateComparator(PhotoFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// For example, with folder1.date 5 and folder2.date 9, 9 < 5 is false and the two differ,
		// so 1 is returned and the folder dated 9 sorts first.
		return compareDates((Folder) o1, (Folder) o2);
	}

	/*
	 * Sort dates by latest to oldest
	 */
	public int compareDates(Folder folder1, Folder folder2)
	{
		// descending order
		return ( folder2.date < folder1.date ) ? -1 : ( folder2.date == folder1.date ) ? 0 : 1;
	}

}
