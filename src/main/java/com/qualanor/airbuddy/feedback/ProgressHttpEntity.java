/*
 * Wraps an HTTP entity so that its upload reports progress. Every HttpEntity method passes
 * straight through to the wrapped entity except writeTo. writeTo gives the wrapped entity a
 * ProgressOutputStream around the connection's stream, and that stream reads the listener and the
 * content length from the fields here.
 */
package com.qualanor.airbuddy.feedback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

class ProgressHttpEntity implements HttpEntity
{
	/**
	 * Its content length is the denominator of the progress percentage.
	 */
	final HttpEntity wrappedEntity;
	final String taskName;
	final ProgressListener listener;
	
	ProgressHttpEntity(HttpEntity wrappedEntity, String taskName, ProgressListener listener)
	{
		this.wrappedEntity = wrappedEntity;
		this.taskName = taskName;
		this.listener = listener;
	}
	
	@Override
	public void consumeContent() throws IOException
	{
		this.wrappedEntity.consumeContent();
	}

	@Override
	public InputStream getContent() throws IOException
	{
		return wrappedEntity.getContent();
	}

	@Override
	public Header getContentEncoding()
	{
		return wrappedEntity.getContentEncoding();
	}

	@Override
	public long getContentLength()
	{
		return wrappedEntity.getContentLength();
	}

	@Override
	public Header getContentType()
	{
		return wrappedEntity.getContentType();
	}

	@Override
	public boolean isChunked()
	{
		return wrappedEntity.isChunked();
	}

	@Override
	public boolean isRepeatable()
	{
		return wrappedEntity.isRepeatable();
	}

	@Override
	public boolean isStreaming()
	{
		return wrappedEntity.isStreaming();
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		// Progress counts the bytes the wrapped entity writes into this stream.
		wrappedEntity.writeTo(new ProgressOutputStream(this, output));
	}
}
