/*
 * Tracks the per-path progress of one file job, identified by its jobId and int action and
 * carrying one extra Path beside its list of path entries. Callers build the entry array with
 * createStates. They push changes through updateStates, which finds entries by comparing path
 * strings and writes state, progress and exception into those mutable entries. isFinished reports
 * whether every entry reached a terminal state. collectPairs gathers the entries in one state
 * across several jobs, tagging each with its job id.
 */
package com.vellevio.workplace.core.browsing.database;

import android.util.Pair;

import com.vellevio.workplace.core.browsing.path.Path;

import java.util.ArrayList;
import java.util.List;

public final class FileJobInfo {

    /**
     * State codes stored in PathStateInfo.state; COMPLETED and CANCELLED are the two terminal ones
     * that isFinished accepts.
     */
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_CANCELLED = 4;
    private final long jobId;
    private final int action;
    private final Path path;
    /**
     * Stored as passed in, not copied, and getPathStates returns this same array, so callers share
     * the mutable entries that updateStates writes to.
     */
    private final PathStateInfo[] pathStates;

    public FileJobInfo(long jobId, int action, PathStateInfo[] pathStates, Path path) {
        this.jobId = jobId;
        this.action = action;
        this.path = path;
        this.pathStates = pathStates;
    }

    /**
     * Pairs each entry in the given state with this job's id; for example, states [RUNNING,
     * COMPLETED, RUNNING] queried with RUNNING give two pairs. When nothing matches, the list is
     * empty.
     */
    private List<Pair<PathStateInfo, Long>> findPairs(int state) {
        List<Pair<PathStateInfo, Long>> retVal = new ArrayList<>();

        for (PathStateInfo pathStateInfo : pathStates) {
            if (pathStateInfo.state == state) {
                retVal.add(new Pair<>(pathStateInfo, jobId));
            }
        }
        return retVal;
    }

    public int getAction() {
        return action;
    }

    public Path getPath() {
        return path;
    }

    public long getJobId() {
        return jobId;
    }

    public PathStateInfo[] getPathStates() {
        return pathStates;
    }

    /**
     * Passes a null exception, so matched entries lose any exception they held before.
     */
    public void updateStates(Path[] paths, int state, int progress) {
        updateStates(paths, state, progress, null);
    }

    /**
     * Matches each given path to an entry by equal toString values and overwrites that entry's
     * progress, state and exception. The first path with no match ends the whole call, so later
     * paths in the array stay unchanged while earlier matches keep their new values.
     */
    public void updateStates(Path[] paths, int state, int progress, Exception exception) {
        for (Path path : paths) {
            PathStateInfo matchedPathState = null;
            for (PathStateInfo pathState : pathStates) {
                if (pathState.getPath().toString().equals(path.toString())) {
                    matchedPathState = pathState;
                    break;
                }
            }
            if (matchedPathState == null)
                return;

            matchedPathState.progress = progress;
            matchedPathState.state = state;
            matchedPathState.exception = exception;
        }
    }

    /**
     * Returns true only if every entry is COMPLETED or CANCELLED; an empty entry array also gives
     * true.
     */
    public boolean isFinished() {

        for (PathStateInfo pathState : pathStates) {
            if (pathState.state != STATE_COMPLETED && pathState.state != STATE_CANCELLED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Concatenates each job's matching pairs in argument order; with no jobs passed the list is
     * empty.
     */
    public static List<Pair<PathStateInfo, Long>> collectPairs(int state,
                                                               FileJobInfo... infos) {
        List<Pair<PathStateInfo, Long>> retVal = new ArrayList<>();

        for (FileJobInfo jobInfo : infos) {
            retVal.addAll(jobInfo.findPairs(state));
        }
        return retVal;
    }

    public static PathStateInfo[] createStates(Path[] paths, int state, int progress) {
        return createStates(paths, state, progress, null);
    }

    /**
     * Builds one entry per path, in the same order, all starting with the same state, progress and
     * exception; an empty paths array gives an empty array.
     */
    public static PathStateInfo[] createStates(Path[] paths, int state, int progress,
                                               Exception exception) {
        PathStateInfo[] pathStates = new PathStateInfo[paths.length];
        for (int i = 0; i < paths.length; i++) {
            pathStates[i] = new PathStateInfo(paths[i], state, progress, exception);
        }
        return pathStates;
    }

    /**
     * Mutable status of one path; the enclosing class also writes its private fields directly in
     * updateStates.
     */
    public static class PathStateInfo {

        private final Path path;
        private int state;
        private int progress;
        private Exception exception;

        public PathStateInfo(Path path, int state, int progress, Exception exception) {
            this.path = path;
            this.state = state;
            this.progress = progress;
            this.exception = exception;
        }

        public int getProgress() {
            return progress;
        }

        public int getState() {
            return state;
        }

        public Path getPath() {
            return path;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public Exception getException() {
            return exception;
        }

        public PathStateInfo(Path path, int state, int progress) {
            this(path, state, progress, null);
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }
}
