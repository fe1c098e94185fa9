/*
 * HashMap filled once, in its constructor, with the entries of NanoHTTPD's extension table; later
 * changes affect only this map.
 */
package com.qualanor.airbuddy.mediaserver;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;

/**
 * File extension (lower case, without the dot) to MIME type, taken from NanoHTTPD's own table.
 */
public final class MimeTypeTable extends HashMap<String, String> {
	public MimeTypeTable() {
		putAll(NanoHTTPD.mimeTypes());
	}
}
