/*
 * Implements the FileSystem operations for local paths: most calls check for null and delegate
 * straight to the AbstractLocal object, while copying is done here with java.io files and NIO
 * channels. moveFiles is built on copyFiles followed by a recursive delete of each source.
 * copyFiles gives a copy a numbered suffix when its name is already taken in the target directory,
 * compared without regard to letter case.
 */
package com.vellevio.workplace.core.browsing.path;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.browsing.path.Path.AbstractLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This implementations provides some file operations used in the internal
 * Android file system
 * 
 */
public class FileSystemImpl implements FileSystem {

	private final static String TAG = GenericUtils.getClassSimpleName(FileSystemImpl.class);

	@Override
	public boolean createDirectory(AbstractLocal path) {
		GenericUtils.checkNotNull(path);
		return path.makeDirectory();
	}

	@Override
	public boolean createDirectories(AbstractLocal path) {
		GenericUtils.checkNotNull(path);
		return path.makeDirectories();
	}

	@Override
	public boolean isDirectory(AbstractLocal path) {
		GenericUtils.checkNotNull(path);
		return path.isDirectory();
	}

	@Override
	public long getSize(AbstractLocal path) {
		GenericUtils.checkNotNull(path);
		return path.getTotalSize();
	}

	@Override
	public long getLastModified(AbstractLocal path) {
		GenericUtils.checkNotNull(path);
		return path.getLastModified();
	}

	@Override
	public AbstractLocal[] listFiles(AbstractLocal path) {
		GenericUtils.checkNotNull(path);
		return path.listChildren();
	}

	private static void checkArguments(AbstractLocal[] paths, AbstractLocal target) {
		// Checks the array and the target themselves, then each element, so a null entry fails
		// before any file is touched.
		GenericUtils.checkAllNotNull(paths, target);
		for (AbstractLocal path :  paths) {
			GenericUtils.checkNotNull(path);
		}
	}

	@Override
	public boolean delete(AbstractLocal path, boolean recursive) {
		GenericUtils.checkNotNull(path);
		return path.delete(recursive);
	}

	@Override
	public void moveFiles(AbstractLocal[] paths, AbstractLocal target) throws IOException {
		checkArguments(paths, target);
		// Sources are deleted only after every copy has succeeded, because copyFiles throws on the
		// first failure and the delete loop is then never reached.
		copyFiles(paths, target);
		for (AbstractLocal path : paths) {
			delete(path, true);
		}
	}

	@Override
	public boolean rename(AbstractLocal path, String newName) {
		GenericUtils.checkAllNotNull(path, newName);
		return path.rename(newName);
	}

	@Override
	public void copyFiles(AbstractLocal[] paths, AbstractLocal target) throws IOException {
		checkArguments(paths, target);
		File source;
		File dest;
		// Each source is written as one file under this directory, named from path.getName().
		File destDirectory = new File(target.getFullPath());
		for (AbstractLocal path : paths) {
			String name = path.getName();
			source = new File(path.getFullPath());
			dest = new File(destDirectory, name);
			FileChannel input = null;
			FileChannel output = null;
			int count = 0;
			String newFullDestFileName = null;
			String newDestName = null;
			String newDestNameExtension = null;
			// Every candidate is built from the original name, so suffixes do not pile up: with
			// mydoc.pdf and mydoc - 1.pdf present, count goes to 1 and then 2, and the copy
			// becomes mydoc - 2.pdf.
			while (containsNameIgnoreCase(destDirectory, dest)) {
				count += 1;
				// The dot's index must be above 0, so a name such as .nomedia counts as having no
				// extension and becomes .nomedia - 1; a name with no dot, such as notes, becomes
				// notes - 1.
				if(name.lastIndexOf(".") > 0){
					newFullDestFileName = name.substring(0, name.lastIndexOf("."));
					newDestNameExtension = name.substring(name.lastIndexOf("."));
					newDestName = new StringBuilder(newFullDestFileName)
							.append(" - ")
							.append(Integer.toString(count))
							.append(newDestNameExtension)
							.toString();
				} else {
					newFullDestFileName = name;
					newDestName = new StringBuilder(newFullDestFileName)
							.append(" - ")
							.append(Integer.toString(count))
							.toString();
				}

				
				dest = new File(destDirectory, newDestName);

			}
			try {
				input = new FileInputStream(source).getChannel();
				// The loop above ensures that no entry in the directory has this name, even in
				// another letter case, so the output stream creates a new file.
				output = new FileOutputStream(dest).getChannel();
				output.transferFrom(input, 0, input.size());
			} catch (IOException ex) {
				Logz.logErrorWithThrowable(TAG, "Error copying the files, src: " + source + ", dest: " + destDirectory, ex);
				Logz.logErrorWithThrowableTo(TAG, ex.getMessage(), ex, false, true);
				// The exception is rethrown after logging, so the remaining paths are not copied,
				// while the copies already made stay in the target.
				throw ex;
			} finally {
				// Either channel may still be null here if opening the streams failed.
				GenericUtils.closeQuietlyWithTag(TAG, input, output);
			}
		}
	}

	private boolean containsNameIgnoreCase(File parent, File file) {
		// Scans the whole listing on each call, so the renaming loop re-lists the directory for
		// every candidate name.
		String[] filenames = parent.list();
		for (String filename : filenames) {
			if (file.getName().equalsIgnoreCase(filename)) {
				return true;
			}
		}
		return false;
	}
}
