package com.vellevio.workplace.core.browsing.path;

import java.io.IOException;

/**
 * This interface provides some file operations used in the internal Android
 * file system
 * 
 */
public interface FileSystem {

	/**
	 * Creates the directory of the given path
	 * 
	 * @param path
	 * @return true if the directory was created
	 */
	boolean createDirectory(Path.AbstractLocal path);

	/**
	 * Creates the directory of the given path with its missing parents
	 * 
	 * @param path
	 * @return true if the directories were created
	 */
	boolean createDirectories(Path.AbstractLocal path);

	/**
	 * Determines if the given path is a directory or not
	 * 
	 * @param path
	 * @return true if the given path is a directory
	 */
	boolean isDirectory(Path.AbstractLocal path);

	/**
	 * Gets the size (as long) of the given path
	 * 
	 * @param path
	 * @return the size as long of the given path
	 */
	long getSize(Path.AbstractLocal path);

	/**
	 * Gets the last modified date as long of the given path
	 * 
	 * @param path
	 * @return the last modified date as long of the given path
	 */
	long getLastModified(Path.AbstractLocal path);

	/**
	 * Returns the paths inside this path
	 * 
	 * @param path
	 * @return the paths inside this path
	 */
	Path.AbstractLocal[] listFiles(Path.AbstractLocal path);

	/**
	 * Deletes a path
	 * 
	 * @param path
	 * @return true if the path was deleted successfully
	 */
	boolean delete(Path.AbstractLocal path, boolean recursive);

	/**
	 * Moves a path into a target path
	 * 
	 * @param paths
	 *            the paths to move
	 * @param target
	 *            the target path
	 * @throws IOException
	 *             if any errors or problems occur while moving files
	 */
	void moveFiles(Path.AbstractLocal[] paths, Path.AbstractLocal target) throws IOException;

	/**
	 * Renames a path into a new name
	 * 
	 * @param path
	 * @param newName
	 * @return true if the path was renamed successfully
	 */
	boolean rename(Path.AbstractLocal path, String newName);

	/**
	 * Copies a path into a target path.
	 * <p>
	 * If the target path contains another with the same name, it will append a
	 * number to the created path. e.g. if mydoc.pdf already exists, the copy
	 * will be called mydoc - 1.pdf, etc.
	 * </p>
	 * 
	 * @param paths
	 *            the paths to copy
	 * @param target
	 *            the target path
	 * @throws IOException
	 *             if any errors or problems occur while copying the files
	 */
	void copyFiles(Path.AbstractLocal[] paths, Path.AbstractLocal target) throws IOException;
}
