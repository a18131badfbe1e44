/*
 * Creates numbered backup copies next to a file, named file.bak0, file.bak1 and so on, and finds
 * the latest existing backup or the next free name.
 */
package com.tallarix.common.oglml.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	//Looks in the given directory, for the most recent sourceFileName.bak<num> file
	public static File getMostRecentBackup(File sourceFile)
	{
		if (sourceFile == null)
		{
			return null;
		}
		File backup = null;
		File lastExisting = null;
		int bakCounter = 0;

		// Probes bak0, bak1 and so on, stopping at the first missing name. With bak0 and bak1
		// present it returns bak1; if bak0 is missing it returns null whatever higher numbers
		// exist.
		while (backup == null || backup.exists())
		{
			backup = new File(sourceFile.getParentFile(),sourceFile.getName() + ".bak" + bakCounter);
			if (backup.exists())
			{
				lastExisting = backup;
			}
			bakCounter++;
		}

		return lastExisting;
	}

	//Looks in the given location for an unused n.bak<num> name 
	public static File getNextBackupName(File sourceFile) throws IOException
	{
		// A missing source gives null, and createBackup then copies nothing and returns null.
		if (sourceFile == null || !sourceFile.exists())
		{
			return null;
		}
		File backup = null;
		int bakCounter = 0;

		while (backup == null || backup.exists())
		{
			backup = new File(sourceFile.getParentFile(),sourceFile.getName() + ".bak" + bakCounter);
			bakCounter++;
		}

		return backup;
	}
	
	public static File createBackup(File sourceFile) throws IOException
	{
		File destFile = getNextBackupName(sourceFile);
		copyFile(sourceFile, destFile);
		return destFile;
	}
	
	public static void copyFile(File sourceFile,File destFile) throws IOException
	{
		if (sourceFile == null || destFile == null)
		{
			return;
		}
		// FileOutputStream truncates an existing destination, so the copy replaces its contents.
		if (!destFile.exists())
		{
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try 
		{
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies the whole source from position 0; closing both channels in finally releases
			// them even if the transfer throws.
			destination.transferFrom(source, 0, source.size());
		}
		finally 
		{
			if (source != null) 
			{
				source.close();
			}
			if (destination != null) 
			{
				destination.close();
			}
		}
	}
}
