/*
 * Implements Logger as a sink with no effect: every void method has an empty body and ignores its
 * arguments, and every boolean query returns false. The class has no fields, so instances share no
 * state and calls may come in any order or from any thread without changing results. getName
 * returns null rather than a name. A caller that asks any of the five is...Enabled checks, or any
 * of the marker-taking boolean methods, always gets false.
 */
package org.slf4j;

/**
 * Logger that discards every message and reports all levels as disabled.
 */
class NoLogger implements Logger {

    /**
     * Empty body: the message is never read, so a null or malformed string is accepted without
     * error.
     */
    @Override
    public void a(String s) {
    }

    @Override
    public void a(String s, Object o) {
    }

    @Override
    public void a(String s, Object o, Object o1) {
    }

    /**
     * The throwable is dropped unread; no stack trace is printed or rethrown.
     */
    @Override
    public void a(String s, Throwable throwable) {
    }

    /**
     * The varargs-style array is never touched, so a null or empty array behaves the same as a
     * full one.
     */
    @Override
    public void a(String s, Object[] objects) {
    }

    @Override
    public void a(Marker marker, String s) {
    }

    @Override
    public void a(Marker marker, String s, Object o) {
    }

    @Override
    public void a(Marker marker, String s, Object o, Object o1) {
    }

    @Override
    public void a(Marker marker, String s, Throwable throwable) {
    }

    @Override
    public void a(Marker marker, String s, Object[] objects) {
    }

    /**
     * Returns false for every marker, including null, since the argument is not inspected.
     */
    @Override
    public boolean a(Marker marker) {
        return false;
    }

    @Override
    public void b(String s) {
    }

    @Override
    public void b(String s, Object o) {
    }

    @Override
    public void b(String s, Object o, Object o1) {
    }

    @Override
    public void b(String s, Throwable throwable) {
    }

    @Override
    public void b(String s, Object[] objects) {
    }

    @Override
    public void b(Marker marker, String s) {
    }

    @Override
    public void b(Marker marker, String s, Object o) {
    }

    @Override
    public void b(Marker marker, String s, Object o, Object o1) {
    }

    @Override
    public void b(Marker marker, String s, Throwable throwable) {
    }

    @Override
    public void b(Marker marker, String s, Object[] objects) {
    }

    /**
     * Same fixed false as the other marker queries; the marker has no bearing on the answer.
     */
    @Override
    public boolean b(Marker marker) {
        return false;
    }

    @Override
    public void c(String s) {
    }

    @Override
    public void c(String s, Object o) {
    }

    @Override
    public void c(String s, Object o, Object o1) {
    }

    @Override
    public void c(String s, Throwable throwable) {
    }

    @Override
    public void c(String s, Object[] objects) {
    }

    @Override
    public void c(Marker marker, String s) {
    }

    @Override
    public void c(Marker marker, String s, Object o) {
    }

    @Override
    public void c(Marker marker, String s, Object o, Object o1) {
    }

    @Override
    public void c(Marker marker, String s, Throwable throwable) {
    }

    @Override
    public void c(Marker marker, String s, Object[] objects) {
    }

    @Override
    public boolean c(Marker marker) {
        return false;
    }

    @Override
    public void d(String s) {
    }

    @Override
    public void d(String s, Object o) {
    }

    @Override
    public void d(String s, Object o, Object o1) {
    }

    @Override
    public void d(String s, Throwable throwable) {
    }

    @Override
    public void d(String s, Object[] objects) {
    }

    @Override
    public void d(Marker marker, String s) {
    }

    @Override
    public void d(Marker marker, String s, Object o) {
    }

    @Override
    public void d(Marker marker, String s, Object o, Object o1) {
    }

    @Override
    public void d(Marker marker, String s, Throwable throwable) {
    }

    @Override
    public void d(Marker marker, String s, Object[] objects) {
    }

    /**
     * Constant false regardless of marker, matching the other four marker queries in the class.
     */
    @Override
    public boolean d(Marker marker) {
        return false;
    }

    @Override
    public void e(String s) {
    }

    @Override
    public void e(String s, Object o) {
    }

    @Override
    public void e(String s, Object o, Object o1) {
    }

    @Override
    public void e(String s, Throwable throwable) {
    }

    @Override
    public void e(String s, Object[] objects) {
    }

    @Override
    public void e(Marker marker, String s) {
    }

    @Override
    public void e(Marker marker, String s, Object o) {
    }

    @Override
    public void e(Marker marker, String s, Object o, Object o1) {
    }

    @Override
    public void e(Marker marker, String s, Throwable throwable) {
    }

    @Override
    public void e(Marker marker, String s, Object[] objects) {
    }

    @Override
    public boolean e(Marker marker) {
        return false;
    }

    /**
     * Yields null, not an empty string, so code that formats or compares the logger name must
     * handle null itself.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean isDebugEnabled() {
        // Hard-coded false with no configuration behind it; nothing can switch this level on at
        // runtime.
        return false;
    }

    @Override
    public boolean isErrorEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        // Fixed false like the other four level checks, so all five agree that nothing is enabled.
        return false;
    }
}
