/*
 * Declares one visit method per concrete Path kind; Path.execute calls the one matching the
 * receiver and returns its result.
 */
package com.vellevio.workplace.core.browsing.path;

public interface PathOperation<T> {
    T visitLocal(Path.Local local);
    T visitSecure(Path.Secure secure);
    T visitRemote(Path.Remote remote);
    T visitProjectRemote(Path.ProjectRemote projectRemote);
}
