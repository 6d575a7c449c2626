package com.ixledex.model.reader;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Splits a text model file (ASE, MD5, BVH) into tokens separated by white space. Comments and
 * brackets are plain tokens that the readers test themselves; a name in double quotes that may hold
 * spaces is read with nextStringWithSpace.
 */
public final class FileTokenizer {
	private final Stream stream;
	private BufferedReader reader;
	/**
	 * The character read ahead, -1 at the end.
	 */
	private int next = -1;

	public FileTokenizer(final Stream stream) {
		this.stream = stream;
	}

	public final void open() throws IOException {
		this.reader = new BufferedReader(new InputStreamReader(this.stream.open(), StandardCharsets.UTF_8));
		this.next = this.reader.read();
	}

	public final void close() {
		this.stream.close();
		this.reader = null;
		this.next = -1;
	}

	/**
	 * Skips white space and tells whether a token follows.
	 */
	public final boolean hasMoreTokens() throws IOException {
		while(this.next != -1 && Character.isWhitespace(this.next)) {
			this.next = this.reader.read();
		}
		return this.next != -1;
	}

	/**
	 * The next run of characters up to white space; EOFException at the end of the file.
	 */
	public final String nextString() throws IOException {
		if(!hasMoreTokens()) {
			throw new EOFException("No more tokens in " + this.stream.getPath());
		}
		final StringBuilder token = new StringBuilder();
		while(this.next != -1 && !Character.isWhitespace(this.next)) {
			token.append((char) this.next);
			this.next = this.reader.read();
		}
		return token.toString();
	}

	public final int nextInt() throws IOException {
		return ParserUtils.parseInt(nextString());
	}

	public final float nextFloat() throws IOException {
		return ParserUtils.parseFloat(nextString());
	}

	/**
	 * A name that may hold spaces: when the token (first, already read by the caller, or the next
	 * one when first is null) opens a double quote, the text runs to the closing quote with its
	 * white space kept, and is returned without the quotes. Any other token is returned as it is.
	 * <code>"left arm" -1</code> gives <code>left arm</code>.
	 */
	public final String nextStringWithSpace(final String first) throws IOException {
		final String token = (first != null) ? first : nextString();
		if(!token.startsWith("\"")) {
			return token;
		}
		if(token.length() > 1 && token.endsWith("\"")) {
			return token.substring(1, token.length() - 1);
		}
		final StringBuilder name = new StringBuilder(token.substring(1));
		while(this.next != -1 && this.next != '"') {
			name.append((char) this.next);
			this.next = this.reader.read();
		}
		if(this.next == '"') {
			this.next = this.reader.read();
		}
		return name.toString();
	}

	/**
	 * Skips the rest of the current line, its line break included.
	 */
	public final void ignoreLine() throws IOException {
		while(this.next != -1 && this.next != '\n') {
			this.next = this.reader.read();
		}
		if(this.next == '\n') {
			this.next = this.reader.read();
		}
	}

	public final void ignoreToken() throws IOException {
		nextString();
	}
}
