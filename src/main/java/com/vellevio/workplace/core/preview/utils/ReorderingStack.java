/*
 * A stack that holds each element at most once: pushing an element that is already present first
 * removes every equal copy, so the element moves to the top. For example, pushing A, B and then A
 * leaves B under A, and pop returns A.
 */
package com.vellevio.workplace.core.preview.utils;

import java.util.Iterator;
import java.util.Stack;

public class ReorderingStack<E> {

        private final Stack<E> items;

        public ReorderingStack() {
            items = new Stack<E>();
        }

        public void clear() {
            items.clear();
        }

        public boolean isEmpty() {
            return items.empty();
        }

        /**
         * Throws EmptyStackException when empty, as java.util.Stack does.
         */
        public E pop() {
            return items.pop();
        }

        /**
         * Compares with equals and removes every match, not just the first.
         */
        private boolean removeOccurrences(E item) {
            boolean pathRemoved = false;
            Iterator<E> it = items.iterator();
            while (it.hasNext()) {
                if (item.equals(it.next())) {
                    it.remove();
                    pathRemoved = true;
                }
            }

            return pathRemoved;
        }
        /**
         * Returns true when the item was moved up rather than newly added; null is rejected before
         * any change.
         */
        public boolean push(E item) {
            if (item == null) {
                throw new NullPointerException("ReordedingStack does not support null elements");
            }
            boolean itemReordered = removeOccurrences(item);
            items.push(item);

            return itemReordered;
        }
    }
