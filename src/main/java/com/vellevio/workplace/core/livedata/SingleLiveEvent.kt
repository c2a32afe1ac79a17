/*
 * Wraps each observer so that a value set on this LiveData reaches it at most once. setValue first
 * marks every tracked wrapper pending, then hands the value to MediatorLiveData, which calls each
 * wrapper's onChanged. A wrapper forwards the value only if it can clear its pending flag.
 * Wrappers are grouped per LifecycleOwner in a concurrent map, so removeObserver can find the
 * wrapper that was registered for a caller's original observer.
 */
package com.vellevio.workplace.core.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LiveData that delivers every value set on it at most once to each observer.
 */
class SingleLiveEvent<T>  : MediatorLiveData<T>() {

    private val wrappersByOwner = ConcurrentHashMap<LifecycleOwner, MutableSet<ObserverWrapper<in T>>>()

    private fun removeAllObservers() {
        for ((_, value) in wrappersByOwner) {
            for (wrapper in value) {
                super.removeObserver(wrapper)
            }
        }
        wrappersByOwner.clear()
    }

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // A fresh wrapper starts not pending, so a value set before this call is not replayed to
        // the new observer.
        val wrapper = ObserverWrapper(observer)
        with(wrappersByOwner.get(owner)) {
            if (this != null) {
                add(wrapper)
            }
            this
        }?.also {
            super.observe(owner, wrapper)
            return
        }

        val wrappers = Collections.newSetFromMap(ConcurrentHashMap<ObserverWrapper<in T>, Boolean>()).apply {
            add(wrapper)
        }
        wrappersByOwner[owner] = wrappers
        super.observe(owner, wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        for ((key, value) in wrappersByOwner) {
            // LiveData only knows the wrappers, so the wrapper of the given observer has to be removed too
            val wrappers = value.filter { it == observer || it.observer == observer }
            for (wrapper in wrappers) {
                // A wrapper passed in directly is left to the final super call, so it is not
                // removed twice.
                if (wrapper != observer) {
                    super.removeObserver(wrapper)
                }
            }
            // The owner's entry is dropped only when this removal empties its set.
            if (value.removeAll(wrappers) && value.isEmpty()) {
                wrappersByOwner.remove(key)
            }
        }
        super.removeObserver(observer)
    }

    private class ObserverWrapper<T>(val observer: Observer<T>) : Observer<T> {
        private val pending = AtomicBoolean(false)
        fun markPending() {
            pending.set(true)
        }

        override fun onChanged(data: T?) {
            // Atomically clears the flag, so a repeated dispatch of the same value, such as when
            // the owner becomes active again, is dropped.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(data)
            }
        }
    }

    @MainThread
    fun clearValue() {
        value = null
    }

    @MainThread
    override fun setValue(data: T?) {
        wrappersByOwner.forEach {
            it.value.forEach { it.markPending() }
        }
        super.setValue(data)
    }

    override fun removeObservers(owner: LifecycleOwner) {
        wrappersByOwner.remove(owner)
        super.removeObservers(owner)
    }
}
