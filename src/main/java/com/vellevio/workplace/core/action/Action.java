/*
 * A single command that callers build once and then run through execute.
 */
package com.vellevio.workplace.core.action;

public interface Action {
    void execute();
}
