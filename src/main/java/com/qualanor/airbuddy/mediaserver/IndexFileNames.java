/*
 * Holds the two index page file names, in the order added.
 */
package com.qualanor.airbuddy.mediaserver;

import java.util.ArrayList;

final class IndexFileNames extends ArrayList<String> {
	IndexFileNames() {
		add("index.html");
		add("index.htm");
	}
}
