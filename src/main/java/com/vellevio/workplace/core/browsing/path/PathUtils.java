/*
 * Static helpers that turn Path objects into display, slash and backslash strings, parse such
 * strings back, and resolve sibling paths. Display text is chosen per kind by passing a
 * PathOperation to execute. Parsing goes through the Path factories, so an unknown location
 * throws.
 */
package com.vellevio.workplace.core.browsing.path;

import android.content.Context;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;

public class PathUtils {

    private PathUtils() {

    }

    /**
     * Compares runtime classes, so Local and Secure, or Remote and ProjectRemote, count as
     * different; a null or empty array passes, but any null element throws.
     */
    public static void validateSameLocation(Path[] srcFiles) {
        if (srcFiles != null && srcFiles.length != 0) {

            Class<? extends Path> firstLocationClass = srcFiles[0] == null ? null : srcFiles[0].getClass();

            for (int i = 0; i < srcFiles.length; i++) {
                if (srcFiles[i] == null || !srcFiles[i].getClass().equals(firstLocationClass)) {
                    throw new IllegalArgumentException("Paths must be non-null and all from the same location");
                }
            }

        }
    }

    public static String getFileName(Path path) {
        GenericUtils.checkAllNotNull(path);
        return path.getPathFile().getName();
    }

    public static String toBackslashPath(Path path) {
        GenericUtils.checkNotNull(path);
        // Example: "docs/a.txt" becomes "\docs\a.txt"; the doubled escaping in the replacement
        // yields one backslash per slash.
        return "\\" + path.getPathFile().getPath().replaceAll("/", "\\\\");
    }

    public static String toSlashPath(Path path) {
        GenericUtils.checkNotNull(path);
        // Example: "docs/a.txt" becomes "/docs/a.txt", and a root gives "/".
        return "/" + path.getPathFile().getPath();
    }

    public static String getParentLabel(Path path) {
        GenericUtils.checkNotNull(path);
        // A root, whose name is empty, is labelled "/"; any other path gets "../" plus its own
        // last segment.
        if (path.getPathFile().getName().equals("")) {
            return "/";
        } else {
            return "../" + path.getPathFile().getName();
        }
    }

    public static String getDisplayPath(final Context context, Path path) {
        GenericUtils.checkAllNotNull(context, path);

        final String location = getLocationName(context, path);
        final String absolutePath = toSlashPath(path);

        // Remote paths are prefixed with a string resource instead of the location name; the other
        // kinds read as location name, colon, then the slash path.
        return path.execute(new PathOperation<String>() {

            @Override
            public String visitRemote(Path.Remote remote) {
                return context.getString(R.string.fav_parent_path) + absolutePath;
            }

            @Override
            public String visitProjectRemote(Path.ProjectRemote remote) {
                return location + ": " + absolutePath;
            }

            @Override
            public String visitLocal(Path.Local local) {
                return location + ": " + absolutePath;
            }

            @Override
            public String visitSecure(Path.Secure secure) {
                return location + ": " + absolutePath;
            }
        });
    }

    public static String getLocationName(final Context context, Path path) {
        GenericUtils.checkAllNotNull(context, path);

        return path.execute(new PathOperation<String>() {

            @Override
            public String visitLocal(Path.Local local) {
                return context.getString(R.string.brw_drawer_local);
            }

            @Override
            public String visitSecure(Path.Secure secure) {
                return context.getString(R.string.brw_drawer_secure);
            }

            @Override
            public String visitRemote(Path.Remote remote) {
                return context.getString(R.string.brw_drawer_remote);
            }

            @Override
            public String visitProjectRemote(Path.ProjectRemote remote) {
                // A shared project is named by its project's display name rather than a fixed
                // string resource.
                return remote.getProject().getDisplayName();
            }
        });
    }

    public static String toDisplayString(Path path) {
        GenericUtils.checkNotNull(path);
        return path.toString();
    }

    public static Path fromLocationPath(final String location, String path) {
        GenericUtils.checkAllNotNull(location, path);
        // Turns backslashes into slashes and drops the first character, the leading separator.
        // "\docs\a.txt" becomes "docs/a.txt", undoing toBackslashPath, and an empty path string
        // throws.
        return Path.valueOf(location, path.replaceAll("\\\\", "/").substring(1));
    }

    public static Path fromSharedLocationPath(final String location, String path, Project sharedProjectRemote) {
        GenericUtils.checkAllNotNull(location, path);
        // Same parsing, but the result is always a shared-project path, so only the remote
        // location is accepted.
        return Path.valueOf(location, path.replaceAll("\\\\", "/").substring(1), sharedProjectRemote);
    }

    /**
     * Resolves the given name in the parent of the given path, keeping the path's context.
     *
     * @param path A {@link Path} whose parent the given name is resolved against
     * @param name The name to resolve
     * @return The resulting path
     */
    public static Path resolveChild(Path path, String name) {
        GenericUtils.checkAllNotNull(path, name);
        // Yields a sibling: for "docs/a.txt" and "b.txt" it returns "docs/b.txt" with the context
        // of path. The archive source is not carried over, because the fresh parent from
        // getParentPath has none.
        return Path.valueOf(path.getParentPath(), name, path.getPathContext());
    }

}
