/*
 * Models a relative path tagged with where it lives: local external storage, app-private secure
 * storage, remote, or a remote shared project. It also builds, compares, serializes and visits
 * these paths. Paths grow from the static roots through valueOf or a Builder. Each child joins its
 * parent's pathname and inherits the parent's context flags and archive source unless a context is
 * given. The local kinds add a root prefix to reach the file system for listing, sizing, deleting
 * and renaming, while the remote kinds only carry names. Callers branch on the concrete kind by
 * passing a PathOperation to execute, and instances travel through Parcel and JSON.
 */
package com.vellevio.workplace.core.browsing.path;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.account.ccs.configuration.FolderType;
import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.commons.application.App;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = PathDeserializer.class)
@JacksonDataModel
public abstract class Path implements Parcelable {

	// Bit flags, combined with OR and tested with AND
	public static final int PATH_CONTEXT_DRIVE = 1;
	public static final int PATH_CONTEXT_ARCHIVE = 2;

	/**
	 * Joins location and pathname in toString and hashCode, as in "local:/docs/a.txt".
	 */
	public static final String LOCATION_PATH_SEPARATOR = ":";

	public static final String SEPARATOR = File.separator;

	public static final String LOCATION_LOCAL = "local";
	public static final String LOCATION_SECURE = "secure";
	public static final String LOCATION_REMOTE = "remote";

	@JsonProperty("pathContext")
	private int pathContext = 0;

	@JsonProperty("location")
	private String location;

	/**
	 * Pathname relative to the storage root, and empty for a root; JSON reads and writes it as
	 * "pathname" through getPathName and setPathName.
	 */
	private File pathname;

	@JsonProperty("archiveSourcePath")
	private Path archiveSourcePath;

	/**
	 * Pathname of every root; getParentPathString also returns it for a single segment, so "a.txt"
	 * has the parent "".
	 */
	private static final String ROOT_NAME = "";

	private static final String TAG = GenericUtils.getClassSimpleName(Path.class);

	/**
	 * Each call to localRoot, secureRoot or remoteRoot returns this same object, so calling its
	 * setters changes it for every holder.
	 */
	private static final Local LOCAL_ROOT = new Local(ROOT_NAME);
	private static final Secure SECURE_ROOT = new Secure(ROOT_NAME);
	private static final Remote REMOTE_ROOT = new Remote(ROOT_NAME);

	/**
	 * Only rejects null; empty names and names containing separators are accepted.
	 */
	private static void checkValidName(final String name) {
		GenericUtils.checkNotNull(name);
	}

	public static boolean isLocalLocation(final String location) {
		return LOCATION_LOCAL.equals(location);
	}

	public static boolean isRemoteLocation(final String location) {
		return LOCATION_REMOTE.equals(location);
	}

	/**
	 * @return the root local Path
	 */
	public static Local localRoot() {
		return LOCAL_ROOT;
	}

	/**
	 * @return the root remote Path
	 */
	public static Remote remoteRoot() {
		return REMOTE_ROOT;
	}

	/**
	 * @return the root secure Path
	 */
	public static Secure secureRoot() {
		return SECURE_ROOT;
	}


	public static ProjectRemote sharedProjectRoot(Project sharedProjectRemote) {
		return new ProjectRemote(ROOT_NAME, sharedProjectRemote);
	}

	/**
	 * For constructing paths that are children in the path plus a name, see the other valueOf method.
	 */
	static Path valueOf(final String locationId, final String pathname) {

		if (locationId == null || pathname == null) {
			throw new IllegalArgumentException("location and pathname must not be null");
		}

		// Maps a location constant to its concrete kind; no ProjectRemote is produced here because
		// that needs a Project, and an unknown location throws.
		if (LOCATION_LOCAL.equals(locationId)) {
			return new Local(pathname);
		} else if (LOCATION_SECURE.equals(locationId)) {
			return new Secure(pathname);
		} else if (LOCATION_REMOTE.equals(locationId)) {
			return new Remote(pathname);
		} else {
			throw new IllegalArgumentException("location not recognized. Use constants in Path. Was: " + locationId);
		}

	}



	static Path valueOf(final String locationId, final String pathname, final Project sharedProjectRemote) {

		if (locationId == null || pathname == null) {
			throw new IllegalArgumentException("location and pathname must not be null");
		}

		// Only the remote location can hold a shared project, so any other location throws.
		if (LOCATION_REMOTE.equals(locationId)) {
			return new ProjectRemote(pathname, sharedProjectRemote);
		} else {
			throw new IllegalArgumentException("location not recognized. Use constants in Path. Was: " + locationId);
		}

	}

	/**
	 * Constructs a path that is a child in this path plus a name. Used when
	 * constructing path objects from an initial root.
	 *
	 * @return the child path
	 */
	public static Path valueOf(final Path parent, final String childName) {
		return valueOf(parent, childName, null);
	}

	/**
	 * Constructs a path that is a child in this path plus a name and includes information about the
	 * context in with the returned path should be used.
	 *
	 * @param pathContext the context the path is used for, see the contants in this class
	 * @return the child path
	 */
	public static Path valueOf(final Path parent, final String childName, final Integer pathContext) {
		return valueOf(parent, childName, pathContext, null);
	}

	/**
	 * Constructs a path that is a child in this path plus a name and includes information about the
	 * context in with the returned path should be used.
	 *
	 * @param pathContext the context the path is used for, see the contants in this class
	 * @return the child path
	 */
	public static Path valueOf(final Path parent, final String childName, final Integer pathContext, FolderType folderType) {

		GenericUtils.checkNotNull(parent);
		checkValidName(childName);

		final String parentLoc = parent.getLocation();
		final String newName;

		// Example: the parent "docs" and the child "a.txt" give "docs/a.txt", while a root parent
		// gives plain "a.txt" with no leading separator.
		if (!ROOT_NAME.equals(parent.pathname.getPath())) {
			newName = parent.pathname.getPath() + File.separator + childName;
		} else {
			newName = childName;
		}

		Path newPath;

		// Shared-project children keep the parent's Project, which the location-based factory
		// cannot supply.
		if (!parent.isSharedProject()) {
			newPath = valueOf(parentLoc, newName);
		} else {
			newPath = new ProjectRemote(newName, ((ProjectRemote)parent).getProject());
		}

		// A null context inherits the parent's flags, while a given context replaces them rather
		// than being ORed in.
		newPath.setPathContext(pathContext != null? pathContext : parent.getPathContext());

		// The test is an exact comparison, so a context of 3 (drive plus archive) does not
		// qualify. In that case the archive source is this same child built without a context,
		// carrying the parent's context and archive source. Otherwise the parent's archive source
		// is passed down unchanged.
		if (pathContext != null && pathContext == PATH_CONTEXT_ARCHIVE && folderType != null && folderType.allowExport()) {
			newPath.setArchiveSourcePath(Path.valueOf(parent, childName));
		} else {
			newPath.setArchiveSourcePath(parent.getArchiveSourcePath());
		}

		return newPath;
	}

	/**
	 * Leaves location and pathname null until the setters fill them.
	 */
	public Path() {
	}

	private Path(final String location, final String pathname) {
		// A null pathname becomes the root.
		String path = (pathname == null) ? ROOT_NAME : pathname;
		this.location = location;
		this.pathname = new File(path);
	}

	private Path(final String location, final String pathname, int pathContext, Path archiveSourcePath) {
		this(location, pathname);
		this.pathContext = pathContext;
		this.archiveSourcePath = archiveSourcePath;
	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them; subclasses that append data
	 * must read it after this constructor.
	 */
	private Path(Parcel in) {
		this(in.readString(), in.readString(), in.readInt(), (Path) in.readParcelable(Path.class.getClassLoader()));
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof Path)) {
			return false;
		}

		// A shared-project path never equals a plain path, even with the same location and name.
		if (this instanceof ProjectRemote && !(o instanceof ProjectRemote)) {
			return false;
		}

		if (!(this instanceof ProjectRemote) && (o instanceof ProjectRemote)) {
			return false;
		}

		final Path other = (Path) o;
		boolean result = true;
		// The pathname is compared as parent plus name; path context and archive source play no
		// part in equality.
		result = result && other.getName().equals(this.getName());
		result = result && other.getParentPathString().equals(this.getParentPathString());
		result = result && other.location.equals(this.location);

		// Shared-project paths must also carry the same project GUID.
		if (this instanceof ProjectRemote && o instanceof ProjectRemote) {

			String otherPathGuid = ((ProjectRemote) other).getProjectGuid();
			String thisPathGuid = ((ProjectRemote) this).getProjectGuid();

			result = result && otherPathGuid.equals(thisPathGuid);
		}

		return result;
	}

	public Path getArchiveSourcePath() {
		return archiveSourcePath;
	}

	public String getLocation() {
		return location;
	}

	@JsonIgnore
	public String getName() {
		return pathname.getName();
	}

	@JsonIgnore
	public Path getParentPath() {
		// Builds a fresh path of the same location with context 0 and no archive source; for a
		// root the result is an equal root.
		return valueOf(location, getParentPathString());
	}

	@JsonIgnore
	private String getParentPathString() {
		// File.getParent returns null for a single segment such as "a.txt"; that case maps to the
		// root name.
		String temp = pathname.getParent();
		return (temp == null) ? ROOT_NAME : temp;
	}

	public int getPathContext() {
		return pathContext;
	}

	@JsonIgnore
	File getPathFile() {
		return pathname;
	}

	@JsonProperty("pathname")
	public String getPathName() {
		return pathname.getPath();
	}

	@Override
	public int hashCode() {
		// Built from the same parts that equals compares, minus the GUID, so equal paths hash
		// equally. Example: Local "docs/a.txt" hashes the string "local:docs/a.txt".
		String parentPath = getParentPathString();
		final String val = location + LOCATION_PATH_SEPARATOR + parentPath + File.separator + getName();
		return val.hashCode();
	}

	@JsonIgnore
	public boolean isArchiveContext() {
		// A bit test, so a context of 3 reports both archive and drive.
		return (pathContext & PATH_CONTEXT_ARCHIVE) == PATH_CONTEXT_ARCHIVE;
	}

	@JsonIgnore
	public boolean isDriveContext() {
		return (pathContext & PATH_CONTEXT_DRIVE) == PATH_CONTEXT_DRIVE;
	}

	@JsonIgnore
	public boolean isRoot() {
		// Holds only for an empty pathname, whose parent is an equal root; "docs" has the parent
		// "" and so is not a root.
		return getParentPath().equals(this);
	}

	@JsonIgnore
	public boolean isSharedProject() {
		return this instanceof ProjectRemote;
	}

	public void addPathContext(int pathContext) {
		// Adds flags without clearing the existing ones, unlike setPathContext.
		this.pathContext |= pathContext;
	}

	public void setArchiveSourcePath(Path archiveSourcePath) {
		this.archiveSourcePath = archiveSourcePath;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setPathContext(int pathContext) {
		this.pathContext = pathContext;
	}

	@JsonProperty("pathname")
	public void setPathName(String pathname) {
		this.pathname = new File(pathname);
	}

	@Override
	public String toString() {
		// Example: Local "docs/a.txt" gives "local:/docs/a.txt", and a root gives "local:/".
		return location + LOCATION_PATH_SEPARATOR + SEPARATOR + pathname.getPath();
	}

	public Builder buildUpon() {
		return new Builder(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match the Parcel constructor; the archive source is written recursively as a
	 * nested Parcelable.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(location);
		out.writeString(pathname.getPath());
		out.writeInt(pathContext);
		out.writeParcelable(archiveSourcePath, arg1);
	}

	/**
	 * Double dispatch: each concrete kind calls its own visit method, so a PathOperation covers
	 * every kind without instanceof checks.
	 */
	public abstract <T> T execute(PathOperation<? extends T> pathOperation);

	@SuppressLint("SdCardPath")
	public abstract static class AbstractLocal extends Path {

		/**
		 * Computed once, when AbstractLocal is first loaded; Local pathnames are relative to it.
		 */
		protected static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

		/**
		 * The path to the app's secure files root.
		 */
		protected static final String CACHE_ROOT = App.getContext().getFilesDir().getAbsolutePath() + "/cortado/";

		/**
		 * Alternative roots of the primary sd card.
		 */
		private static final Set<String> SDCARD_ROOTS;
		static {
			// Insertion order is kept, so fromFullPath tries these prefixes in this order.
			final Set<String> tmp = new LinkedHashSet<String>();
			tmp.add("/sdcard/");
			tmp.add("/storage/sdcard0/");
			SDCARD_ROOTS = Collections.unmodifiableSet(tmp);
		}

		/**
		 * Orders nulls last, directories before files, and entries of the same kind by
		 * case-sensitive name; each comparison queries the file system through isDirectory.
		 */
		public static class FolderFirstComparator implements Comparator<AbstractLocal> {

			@Override
			public int compare(AbstractLocal lhs, AbstractLocal rhs) {

				if (lhs == null && rhs == null) {
					return 0;
				}

				if (lhs == null && rhs != null) {
					return 1;
				}

				if (lhs != null && rhs == null) {
					return -1;
				}

				final boolean isDir1 = lhs.isDirectory();
				final boolean isDir2 = rhs.isDirectory();

				if ((isDir1 && isDir2) || (!isDir1 && !isDir2)) {
					final String name1 = lhs.getName();
					final String name2 = rhs.getName();
					return name1.compareTo(name2);
				}

				return isDir1 ? -1 : 1;
			}
		}

		/**
		 * Strips the first matching root prefix, trying the secure root, then the external root,
		 * then the alternative sd card roots. Example: "/sdcard/docs/a.txt", if it does not start
		 * with the external root, yields Local "docs/a.txt" and logs a warning.
		 */
		public static AbstractLocal fromFullPath(final String fullPath) throws LocalPathNotRecognizedException {
			GenericUtils.checkNotNull(fullPath);

			if (fullPath.startsWith(CACHE_ROOT)) {
				final String pathname = fullPath.substring(CACHE_ROOT.length());
				return new Secure(pathname);
			} else if (fullPath.startsWith(EXTERNAL_ROOT)) {
				final String pathname = fullPath.substring(EXTERNAL_ROOT.length());
				return new Local(pathname);
			} else {


				for (String externalsdRoot : SDCARD_ROOTS) {
					if (fullPath.startsWith(externalsdRoot)) {
						String msg = "Local path starting with \"" + externalsdRoot + "\", was: " + fullPath;
						Logz.logWarn(TAG, msg);
						final String pathname = fullPath.substring(externalsdRoot.length());
						return new Local(pathname);
					}
				}

				final String msg = "pathname must be in the external storage directory, was: " + fullPath;
				throw new LocalPathNotRecognizedException(msg);
			}

		}

		private AbstractLocal(String location, String pathname) {
			super(location, pathname);
		}

		public AbstractLocal(Parcel in) {
			super(in);
		}

		boolean delete(final boolean recursive) {

			File tempFile = new File(getFullPath());

			if (!tempFile.exists()) {
				return false;
			}

			// A file, or a directory when recursive is false, goes in a single File.delete call,
			// which fails for a non-empty directory.
			if (tempFile.isFile() || !recursive) {
				return tempFile.delete();
			}

			// level is how deep tempFile sits below the starting directory, and it ends at -1.
			// Example: for d holding sub/x, the loop enters sub (level 1), deletes x, deletes sub
			// and returns to d (level 0). It then deletes d (level -1). A failed deletion also
			// sets -1 to end the walk.
			int level = 0;
			boolean success = true;

			// Iterative depth-first deletion: descend into the first subdirectory found,
			// delete a directory once it is empty and go back up to its parent
			while (level >= 0) {

				final File[] listed = tempFile.listFiles();
				// A null listing counts as empty, so the directory is then deleted directly.
				final File[] list = (listed != null) ? listed : new File[0];

				boolean foundDir = false;
				for (int i = 0; i < list.length; i++) {
					final File child = list[i];

					if (child.isDirectory()) {
						tempFile = child;
						level++;
						foundDir = true;
						break;
					} else {
						// The first file that cannot be deleted stops the whole walk, with false
						// as the result.
						final boolean cd = child.delete();
						if (!cd) {
							success = false;
							level = -1;
							break;
						}
					}
				}

				// Only a pass that finds no subdirectory leaves the current directory empty, so
				// only then is it deleted.
				if (success && !foundDir) {
					final File tempParent = tempFile.getParentFile();
					final boolean bd = tempFile.delete();
					if (!bd) {
						success = false;
						level = -1;
					}
					tempFile = tempParent;
					level--;
				}
			}

			return success;
		}

		boolean rename(final String newName) {

			GenericUtils.checkNotNull(newName);
			File file = new File(getFullPath());

			if (!file.exists()) {
				return false;
			}

			// Renames within the same parent directory; this Path object still holds the old
			// pathname afterwards.
			final File parentFile = file.getParentFile();
			final boolean success = file.renameTo(new File(parentFile, newName));
			return success;
		}

		@Override
		public abstract <T> T execute(PathOperation<? extends T> pathOperation);

		public String getFullPath() {
			// Both root prefixes end with "/", so prefix plus "docs/a.txt" forms the absolute
			// path.
			return getRootPrefix() + getPathFile().getPath();
		}

		/**
		 * @return the children of this AbstractLocal (files in directories, etc.)
		 */
		public abstract AbstractLocal[] listChildren();

		boolean isDirectory() {
			return new File(getFullPath()).isDirectory();
		}

		/**
		 * Sums file lengths breadth-first. Dot-entries are skipped by listVisibleFiles, so they are not
		 * counted, and a missing path yields 0.
		 */
		long getTotalSize() {

			final File baseFile = new File(getFullPath());

			if (baseFile.isFile()) {
				final long size = baseFile.length();
				return size;
			} else {
				long totalSize = 0;
				final File curFile = baseFile;
				final Queue<File> files = new ArrayDeque<File>();
				files.offer(curFile);

				while (!files.isEmpty()) {
					final File cur = files.poll();
					if (cur.isDirectory()) {
						final File[] listFiles = listVisibleFiles(cur);
						for (int i = 0; i < listFiles.length; i++) {
							files.offer(listFiles[i]);
						}
					} else {
						totalSize += cur.length();
					}
				}
				return totalSize;
			}
		}

		long getLastModified() {
			return new File(getFullPath()).lastModified();
		}

		/**
		 * @return The path to the root of the path (secure vs local, for example).
		 */
		protected abstract String getRootPrefix();

		/**
		 * Returns null when file is not a directory, and an empty array with a warning when
		 * listing fails; otherwise it drops every entry whose name starts with a dot.
		 */
		protected File[] listVisibleFiles(File file) {
			if (!file.isDirectory()) {
				return null;
			}

			File[] files = file.listFiles();
			if (files == null) {
				final RuntimeException throwable = new RuntimeException();
				Logz.logWarnWithThrowable(TAG, "listFiles() was null at path: " + file.getAbsolutePath(), throwable);
				files = new File[0];
			}

			final List<File> tempFiles = new ArrayList<File>();
			for (File f : files) {
				final String name = f.getName();
				if (!name.startsWith(".")) {
					tempFiles.add(f);
				}
			}

			return tempFiles.toArray(new File[tempFiles.size()]);
		}

		boolean makeDirectory() {
			final File file = new File(getFullPath());
			// Creates only the last directory; it fails when the parent is missing or the
			// directory already exists.
			return file.mkdir();
		}

		boolean makeDirectories() {
			final File file = new File(getFullPath());
			// Also creates missing ancestors, and returns false when the directory already exists.
			return file.mkdirs();
		}
	}

	public abstract static class AbstractRemote extends Path {
		@Override
		public abstract <T> T execute(PathOperation<? extends T> pathOperation);

		public AbstractRemote(String location, String pathname) {
			super(location, pathname);
		}

		public AbstractRemote(Parcel in) {
			super(in);
		}
	}

	public static class ProjectRemote extends AbstractRemote {
		public ProjectRemote(String pathname, Project sharedProject) {
			super(LOCATION_REMOTE, pathname);
			this.project = sharedProject;
		}

		public static final Creator<ProjectRemote> CREATOR = new Creator<ProjectRemote>() {
			@Override
			public ProjectRemote createFromParcel(Parcel in) {
				return new ProjectRemote(in);
			}

			@Override
			public ProjectRemote[] newArray(int size) {
				return new ProjectRemote[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int arg1) {
			super.writeToParcel(dest, arg1);
			// The project is appended after the base fields, so the Parcel constructor reads it
			// after super(in).
			dest.writeParcelable(project, arg1);
		}

		private ProjectRemote(Parcel in) {
			super(in);
			this.project = in.readParcelable(Project.class.getClassLoader());
		}

		@Override
		public Path getParentPath() {
			// Example: "docs/a" has the parent "docs" in the same project, while a single segment
			// falls back to a new shared-project root for that project.
			String parent = getPathFile().getParent();
			if (parent != null) {
				return Path.valueOf(getLocation(), parent, getProject());
			} else {
				return Path.sharedProjectRoot(project);
			}
		}

		@Override
		public <T> T execute(PathOperation<? extends T> pathOperation) {
			return pathOperation.visitProjectRemote(this);
		}

		public void setProject(Project sharedProject) {
			this.project = sharedProject;
		}

		public Project getProject() {
			return project;
		}

		@JsonIgnore
		public String getProjectGuid() {
			// Null when no project is set.
			return project != null ? project.getGuid() : null;
		}

		@JsonProperty("sharedProject")
		private Project project;

	}

	public static class Local extends AbstractLocal {

		public static final Creator<Local> CREATOR = new Creator<Local>() {
			@Override
			public Local createFromParcel(Parcel in) {
				return new Local(in);
			}

			@Override
			public Local[] newArray(int size) {
				return new Local[size];
			}
		};

		@Override
		public <T> T execute(PathOperation<? extends T> pathOperation) {
			return pathOperation.visitLocal(this);
		}

		@Override
		public Path.AbstractLocal[] listChildren() {

			final String rootPrefix = getRootPrefix();
			final String fullPath = rootPrefix + getPathFile().getPath();
			// Null when this path is not a directory.
			final File[] files = listVisibleFiles(new File(fullPath));

			if (files == null) {
				return null;
			}

			// Stripping the root prefix turns each absolute path back into a relative pathname:
			// prefix plus "docs/a.txt" gives "docs/a.txt". The children get context 0 and no
			// archive source.
			final Path.AbstractLocal[] cs = new Path.AbstractLocal[files.length];
			for (int i = 0; i < files.length; i++) {
				// Turn the file path into a Path
				final String subPathname = files[i].getAbsolutePath().substring(rootPrefix.length());
				cs[i] = new Path.Local(subPathname);
			}

			return cs;
		}

		@Override
		protected String getRootPrefix() {
			return EXTERNAL_ROOT;
		}

		private Local(String path) {
			super("local", path);
		}

		private Local(Parcel in) {
			super(in);
		}
	}

	public static class Remote extends AbstractRemote {

		public static final Creator<Remote> CREATOR = new Creator<Remote>() {
			@Override
			public Remote createFromParcel(Parcel in) {
				return new Remote(in);
			}

			@Override
			public Remote[] newArray(int size) {
				return new Remote[size];
			}
		};

		public Remote(String pathname) {
			super("remote", pathname);
		}

		private Remote(Parcel in) {
			super(in);
		}

		@Override
		public <T> T execute(PathOperation<? extends T> pathOperation) {
			return pathOperation.visitRemote(this);
		}
	}

	public static class Secure extends AbstractLocal {

		public static final Creator<Secure> CREATOR = new Creator<Secure>() {

			@Override
			public Secure createFromParcel(Parcel in) {
				return new Secure(in);
			}

			@Override
			public Secure[] newArray(int size) {
				return new Secure[size];
			}
		};

		@Override
		public <T> T execute(PathOperation<? extends T> pathOperation) {
			return pathOperation.visitSecure(this);
		}

		@Override
		public Path.AbstractLocal[] listChildren() {
			final String rootPrefix = getRootPrefix();
			final String fullPath = rootPrefix + getPathFile().getPath();
			final File[] files = listVisibleFiles(new File(fullPath));

			if (files == null) {
				return null;
			}

			// Same conversion as in Local, producing Secure children relative to the secure root.
			final Path.AbstractLocal[] cs = new Path.AbstractLocal[files.length];
			for (int i = 0; i < files.length; i++) {
				// Turn the file path into a Path
				final String subPathname = files[i].getAbsolutePath().substring(rootPrefix.length());
				cs[i] = new Path.Secure(subPathname);
			}

			return cs;
		}

		@Override
		protected String getRootPrefix() {
			return CACHE_ROOT;
		}

		private Secure(String path) {
			super("secure", path);
		}

		private Secure(Parcel in) {
			super(in);
		}
	}

	public static class Builder {

		private final Path base;
		/**
		 * Segments are queued in call order and consumed by build.
		 */
		private final Queue<String> pendingSegments = new ArrayDeque<String>();

		public Builder appendSegment(final String name) {
			checkValidName(name);
			pendingSegments.offer(name);
			return this;
		}

		public Path build() {
			Path cur = base;
			while (!pendingSegments.isEmpty()) {
				// Each step calls valueOf without a context, so every segment inherits the flags
				// and archive source of the one before. build empties the queue, so a second call
				// returns the base.
				cur = Path.valueOf(cur, pendingSegments.poll());

			}
			return cur;
		}

		private Builder(final Path base) {
			this.base = base;
		}
	}
}
