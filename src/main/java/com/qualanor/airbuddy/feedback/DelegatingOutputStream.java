/*
 * FilterOutputStream subclass whose constructor drops the entity argument and keeps only out;
 * array writes that are not overridden reach out one byte at a time.
 */
package com.qualanor.airbuddy.feedback;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Base of the upload stream that writes an entity's body: everything written goes on to out, the
 * connection's stream, as with FilterOutputStream.
 */
class DelegatingOutputStream extends FilterOutputStream
{
	DelegatingOutputStream(ProgressHttpEntity entity, OutputStream out)
	{
		super(out);
	}
}
