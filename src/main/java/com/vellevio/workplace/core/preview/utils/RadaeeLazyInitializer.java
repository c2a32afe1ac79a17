/*
 * A process-wide singleton that runs the Radaee library's global initialization on a background
 * thread and records whether it succeeded. initialize returns at once. While the worker holds the
 * lock, isInitialized waits, and then it reads the final result. Any exception or native-link
 * error leaves the flag false.
 */
package com.vellevio.workplace.core.preview.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.radaee.pdf.Global;
import com.radaee.viewlib.R;

public class RadaeeLazyInitializer {
    private volatile boolean initialized = false;
    private final Object lock = new Object();
    private static RadaeeLazyInitializer instance = null;

    public boolean isInitialized() {
        synchronized(lock) {
            return initialized;
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized RadaeeLazyInitializer getInstance() {
        if (instance == null) {
            instance = new RadaeeLazyInitializer();
        }
        return instance;
    }

    /**
     * Each call starts a new thread and runs Global.Init again; the lock keeps those runs from
     * overlapping.
     */
    public void initialize(final ContextWrapper contextWrapper) {
        Thread worker = new Thread(new Runnable() {

            public void run() {
                synchronized (lock) {
                    try {
                        initialized = Global.Init(
                                contextWrapper,
                                0,
                                "Example Corp",
                                "licensee@company.example",
                                "YOUR-RADAEE-LICENSE-KEY"
                        );
                        // Reached only when Init returns without throwing.
                        Global.debug_mode = false;
                    } catch (UnsatisfiedLinkError e) {
                        // Native library could not be loaded, mark as not initialized.
                        initialized = false;
                    } catch (Exception e) {
                        initialized = false;
                    }
                }
            }
        });

        worker.start();
    }

    /**
     * Decodes the pt_start marker and throws unless it is exactly one pixel wide.
     */
    private void checkMarkerDrawable(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pt_start);
        if (bitmap.getWidth() != 1) {
            throw new RuntimeException("Replace Radaee selection marker drawables with transparent 1px PNG (use drawable-nodpi)!");
        }
    }
}
