// Stand-in for the support library's MultiDex: on this JVM host all classes load from one class
// path, so there are no secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    /**
     * This install does nothing, unlike MultiDex, which loads the secondary dex files.
     */
    public static void install(Context context) {
    }
}
