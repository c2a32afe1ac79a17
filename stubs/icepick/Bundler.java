/*
 * Stand-in for the icepick library: writes one value of a type Icepick does not know into a Bundle
 * and reads it back.
 */
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
