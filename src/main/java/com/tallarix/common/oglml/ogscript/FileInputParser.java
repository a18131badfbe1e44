/*
 * A MessageParser reading from a file stream. It is added to the context's cleanup list and
 * removed from that list on close.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.IMustBeClosed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileInputParser extends MessageParser implements IMustBeClosed {

	private boolean closed = false;
	private IStyledElementContext context;
	private File file;
	
	public FileInputParser(IStyledElementContext context, File f) throws FileNotFoundException {
		super(new FileInputStream(f));
		this.file = f;
		this.context = context;
		context.addElementToCleanUp(this);
	}
	
	
	/**
	 * Total file length on disk, not the bytes still unread.
	 */
	public long getSize() throws IOException {
		return file.length();
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public void close() {
		// Repeat calls are ignored; an IOException from closing the stream is swallowed.
		if (closed || getInputStream() == null) return;
		closed = true;
		context.removeElementToCleanUp(this);
		try {
			getInputStream().close();
		} catch (IOException e) {
			//do nothing
		}
	}
}
