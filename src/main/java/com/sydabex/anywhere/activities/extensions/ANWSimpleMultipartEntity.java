/*
 * Collects file parts in memory and serves them as an Apache HttpEntity. Each addPart writes a
 * part's header lines and the whole file into one byte buffer. getContentLength, getContent and
 * writeTo all read that buffer, so every part must be added before the entity is sent.
 */
package com.sydabex.anywhere.activities.extensions;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart/form-data body of files, with the boundary "*****" that the app's HTTP helper
 * (HttpResponseHandler) closes: getContent gives the parts without the closing delimiter, which
 * the helper writes after them; writeTo writes the whole body.
 */
public class ANWSimpleMultipartEntity implements HttpEntity {

	private static final String BOUNDARY = "*****";
	private static final String LINE_END = "\r\n";

	private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

	/**
	 * isLast leaves out the CRLF after the file because closing() starts with its own. A part that
	 * is not last ends with CRLF, so the next "--" delimiter starts on a new line. The file is
	 * read into memory in full.
	 */
	public void addPart(String key, File file, boolean isLast) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("--").append(BOUNDARY).append(LINE_END)
				.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"").append(file.getName()).append('"').append(LINE_END)
				.append("Content-Type: application/octet-stream").append(LINE_END)
				.append(LINE_END);
		parts.write(head.toString().getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] chunk = new byte[4096];
			int read;
			// The file is copied 4096 bytes at a time. The stream is closed even when a read
			// fails, and the IOException then reaches the caller.
			while ((read = in.read(chunk)) != -1) {
				parts.write(chunk, 0, read);
			}
		} finally {
			in.close();
		}
		if (!isLast) {
			parts.write(LINE_END.getBytes("UTF-8"));
		}
	}

	public String getContentTypeToString() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	private byte[] closing() throws IOException {
		return (LINE_END + "--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8");
	}

	@Override
	public boolean isRepeatable() {
		// The body is in memory, and each getContent or writeTo call builds from a fresh copy of
		// the buffer, so the entity can be sent more than once.
		return true;
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public long getContentLength() {
		try {
			// The length is the parts plus the closing delimiter, so it matches what writeTo
			// sends. The catch is there only because getBytes with a charset name declares
			// IOException.
			return parts.size() + closing().length;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", getContentTypeToString());
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(parts.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(parts.toByteArray());
		out.write(closing());
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	/**
	 * Nothing needs releasing, since no stream stays open.
	 */
	@Override
	@Deprecated
	public void consumeContent() {
	}
}
