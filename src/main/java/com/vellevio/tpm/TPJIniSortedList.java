/*
 * Stores key/value pairs in a Vector in insertion order and finds them by linear scan, optionally
 * ignoring case. put appends without checking for an existing key, so a duplicate key adds a
 * second entry, and get, remove and indexOf act only on the first match. The keys and values
 * enumerations walk the live vector by index.
 */
package com.vellevio.tpm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Based on the IniBaseList interface class, this is an
 * implementation using a classic Vector.
 * 
 */

public class TPJIniSortedList implements IIniBaseList {

	private Vector entries;

	public TPJIniSortedList() {
		entries = new Vector();
	}

	@Override
	public void put(String key, Object value) {
		// Nothing is replaced: after a second put of "a", get still returns the first value.
		this.entries.addElement(new TPJIniSortedListPair(key, value));
	}

	@Override
	public Object get(String key, boolean ignoreCase) {
		int listPosition = indexOf(key, ignoreCase);
		if (listPosition == -1) {
			return null;
		} else {
			return getValue(listPosition);
		}
	}

	@Override
	public int size() {
		return entries.size();
	}

	public Object getValue(int pos) {
		// Only the upper bound is checked; a negative position goes straight to the Vector.
		if (pos >= entries.size()) {
			return null;
		} else {
			return ((TPJIniSortedListPair) entries.elementAt(pos)).value;
		}
	}

	public void remove(String key, boolean ignoreCase) {
		int pos = indexOf(key, ignoreCase);
		if (pos != -1) {
			removeAt(pos);
		}
	}

	public void removeAt(int pos) {
		entries.removeElementAt(pos);
	}

	protected int indexOf(String key, boolean ignoreCase) {
		for (int i = 0; i < entries.size(); i++) {
			TPJIniSortedListPair currentPair = (TPJIniSortedListPair) entries
					.elementAt(i);
			// With ignoreCase, "Key" matches "key". Without it the comparison is exact and key
			// must not be null.
			if (ignoreCase) {
				if (currentPair.key.equalsIgnoreCase(key)) {
					return i;
				}
			} else if (key.equals(currentPair.key)) {
				return i;
			}
		}
		return -1;
	}

	class TPJIniSortedListIterForKeys implements Enumeration {
		private int idx = 0;

		@Override
		public boolean hasMoreElements() {
			// The size is read on every call, so entries added or removed during a walk change
			// what comes back.
			return idx < entries.size();
		}

		@Override
		public Object nextElement() {
			return ((TPJIniSortedListPair) entries.elementAt(idx++)).key;
		}
	}

	@Override
	public Enumeration keys() {
		return new TPJIniSortedListIterForKeys();
	}

	class TPJIniSortedListIterForValues implements Enumeration {
		private int idx = 0;

		@Override
		public boolean hasMoreElements() {
			return idx < entries.size();
		}

		@Override
		public Object nextElement() {
			return ((TPJIniSortedListPair) entries.elementAt(idx++)).value;
		}
	}

	public Enumeration values() {
		return new TPJIniSortedListIterForValues();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TPJIniSortedList)) {
			return false;
		}
		// Pairs compare by key and value in order, so two lists are equal only with the same
		// entries in the same sequence.
		return entries.equals(((TPJIniSortedList) other).entries);
	}

	@Override
	public int hashCode() {
		// Equal lists have equal sizes, which keeps this consistent with equals.
		return entries.size();
	}

	private static class TPJIniSortedListPair {
		protected String key;
		protected Object value;

		TPJIniSortedListPair(String aKey, Object aVal) {
			this.key = aKey;
			this.value = aVal;
		}

		@Override
		public final boolean equals(Object anotherOneOfMine) {
			if (!(anotherOneOfMine instanceof TPJIniSortedListPair)) {
				return false;
			}
			return (this.key.equals(((TPJIniSortedListPair) anotherOneOfMine).key) && this.value
					.equals(((TPJIniSortedListPair) anotherOneOfMine).value));
		}

		@Override
		public final int hashCode() {
			// Equal keys have equal lengths, so this agrees with equals.
			return key.length();
		}
	}

}
