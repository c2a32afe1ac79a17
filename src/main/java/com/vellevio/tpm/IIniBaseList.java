/*
 * Declares a keyed object store: put, get with a strip flag, key enumeration and size.
 */
package com.vellevio.tpm;

import java.util.Enumeration;

public interface IIniBaseList  {
	public abstract Object get(java.lang.String key, boolean strip);
	public abstract Enumeration keys();
	public abstract int size();
	public abstract void put(java.lang.String key, Object value);
}
