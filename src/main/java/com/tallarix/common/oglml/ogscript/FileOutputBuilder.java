/*
 * An OutputBuilder writing to a file, either appending or truncating. It stays on the owner's
 * cleanup list until closed.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.IMustBeClosed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputBuilder extends OutputBuilder implements IMustBeClosed {

	private boolean closed = false;
	private IStyledElementContext owner; 
	private FileOutputStream fos = null;
	private File file;
	public FileOutputBuilder(IStyledElementContext owner, File file, boolean append) throws FileNotFoundException {
		super();
		this.file = file;
		this.owner = owner;
		owner.addElementToCleanUp(this);
		// getAbsoluteFile gives a bare name such as "out.txt" a parent directory to create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		fos = new FileOutputStream(file, append);
		setOutputStream(fos);
	}
	
	/**
	 * Replaces the stream with a fresh one that truncates the file to empty.
	 */
	public void clear() throws IOException {
		
		fos.close();
		fos = new FileOutputStream(file, false);
		setOutputStream(fos);
	}
	
	public long getSize() throws IOException {
		flush();
		return file.length();
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public void flush() throws IOException {
		fos.flush();
	}
	
	@Override
	public void close() {
		
		// Repeat calls are ignored and close errors are swallowed.
		if (closed || fos == null) return;
		closed = true;
		owner.removeElementToCleanUp(this);
		try {
			this.fos.close();
		} catch (IOException e) {
			// DO NOTHING
		}
	}
	
	
}
