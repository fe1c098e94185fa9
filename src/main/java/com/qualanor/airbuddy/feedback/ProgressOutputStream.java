/*
 * Counts the bytes that pass through to the underlying stream. After each write it reports the
 * running percentage of the wrapped entity's content length to the entity's listener.
 */
package com.qualanor.airbuddy.feedback;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends DelegatingOutputStream
{
	final ProgressHttpEntity entity;
	long bytesWritten;
	long totalBytes;

	public ProgressOutputStream(ProgressHttpEntity entity, OutputStream out)
	{
		super(entity, out);
		this.entity = entity;
		bytesWritten = 0;
		totalBytes = entity.wrappedEntity.getContentLength();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		bytesWritten += count;
		// Multiplying before dividing keeps integer precision: 50000 of 200000 bytes gives 5000000
		// / 200000 = 25.
		int percentCompleted = (int) (bytesWritten * 100 / totalBytes);
		
		super.out.write(buffer, offset, count);
		
		if (entity.listener != null)
		{
			entity.listener.onProgress(percentCompleted);
		}
	}
}
