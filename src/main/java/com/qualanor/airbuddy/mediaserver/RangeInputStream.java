/*
 * File stream whose available() returns a fixed limit, which MediaServer.newResponse uses as the
 * body length of a byte range.
 */
package com.qualanor.airbuddy.mediaserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

class RangeInputStream extends FileInputStream {
	final MediaServer	server;
	final long	limit;

	RangeInputStream(MediaServer server_, File file, long limit_) throws FileNotFoundException {
		super(file);
		server = server_;
		limit = limit_;
	}

	@Override
	public int available() {
		return (int) limit;
	}

}
