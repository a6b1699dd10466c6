// Stand-in for the support library's ArraySet: a Set (kept in a hash set here).
package android.support.v4.util;

import java.util.HashSet;

/**
 * This set is hash-backed, unlike the support ArraySet, which keeps its elements in arrays.
 */
public class ArraySet<E> extends HashSet<E> {
}
