/*
 * Maps int keys to objects with two parallel arrays. Lookups binary-search the first mSize keys,
 * and inserts shift the tail of both arrays together, so every key keeps the index of its value.
 * Deletes put off the shifting: size, keyAt and valueAt compact before they answer, while put and
 * append compact only when the arrays are full. ContainerHelpers supplies the search, the capacity
 * rounding and the shared empty arrays.
 */
package android.support.v4.util;

/**
 * Sparse int-keyed map. Keys in mKeys stay sorted in the first mSize slots, with values at the same
 * index in mValues. A removal only marks its slot with DELETED and sets mGarbage, and gc() compacts
 * later.
 */
public class SparseArrayCompat<E> implements Cloneable {
    // Marks a deleted slot until the arrays are compacted
    private static final Object DELETED;
    /**
     * True from the first marked delete until gc() or clear(). While it is set, mSize and every
     * index may still count dead slots.
     */
    private boolean mGarbage;
    private int[] mKeys;
    private int mSize;
    private Object[] mValues;

    static {
        // The marker is a fresh private instance compared with ==, so no value a caller can store,
        // null included, is ever taken for a deleted slot.
        DELETED = new Object();
    }

    public SparseArrayCompat() {
        this(10);
    }

    public SparseArrayCompat(int initialCapacity) {
        this.mGarbage = false;
        // Capacity 0 shares the helper's empty arrays instead of allocating. Growth in put or
        // append replaces them once mSize reaches their length.
        if (initialCapacity == 0) {
            this.mKeys = ContainerHelpers.EMPTY_INTS;
            this.mValues = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            // The helper may round the request, so the capacity can exceed initialCapacity. Both
            // arrays always get the same length, which put and append rely on when they test only
            // mKeys.length.
            int capacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.mKeys = new int[capacity];
            this.mValues = new Object[capacity];
        }
        this.mSize = 0;
    }

    @Override
    public SparseArrayCompat<E> clone() {
        try {
            // super.clone() shares the arrays, so both are cloned to keep the copies independent.
            // Stored values are not copied themselves.
            SparseArrayCompat<E> copy = (SparseArrayCompat<E>) super.clone();
            copy.mKeys = this.mKeys.clone();
            copy.mValues = this.mValues.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // super.clone() cannot throw here because the class implements Cloneable, so the
            // checked exception becomes an error instead of being declared.
            throw new AssertionError(e);
        }
    }

    public E get(int key) {
        return get(key, null);
    }

    public E get(int key, E valueIfKeyNotFound) {
        // Dead slots keep their keys, so the search still finds a deleted key at its old index,
        // and the DELETED test has to catch it.
        int index = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        // A negative index means the key is absent. A slot holding the deleted marker also yields
        // the default.
        return (index < 0 || this.mValues[index] == DELETED) ? valueIfKeyNotFound : (E) this.mValues[index];
    }

    public void delete(int key) {
        int index = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        if (index >= 0 && this.mValues[index] != DELETED) {
            // The slot is marked instead of shifting the arrays. mGarbage records that compaction
            // is pending.
            this.mValues[index] = DELETED;
            this.mGarbage = true;
        }
    }

    public void remove(int key) {
        delete(key);
    }

    /**
     * Moves live entries down in order, so the keys stay sorted. Vacated value slots are nulled so
     * they hold no references.
     */
    private void gc() {
        int count = this.mSize;
        int[] keys = this.mKeys;
        Object[] values = this.mValues;
        int kept = 0;
        for (int i = 0; i < count; i++) {
            Object value = values[i];
            if (value != DELETED) {
                if (i != kept) {
                    keys[kept] = keys[i];
                    values[kept] = value;
                    values[i] = null;
                }
                kept++;
            }
        }
        // Slots from kept up to the old mSize keep stale keys. Nothing reads them, because every
        // search and loop stops at mSize.
        this.mGarbage = false;
        this.mSize = kept;
    }

    public void put(int key, E value) {
        int index = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        if (index >= 0) {
            // A key found in a dead slot is revived here without clearing mGarbage, so a later
            // gc() still runs and simply finds nothing to drop for it.
            this.mValues[index] = value;
            return;
        }
        // A negative search result is complemented to get the insertion point, for example -3
        // becomes 2.
        index = ~index;
        // A deleted slot at the insertion point is reused in place, with no shifting.
        if (index < this.mSize && this.mValues[index] == DELETED) {
            // The keys stay sorted. The insertion point holds the first key greater than the new
            // one, and the key before it is smaller, so overwriting that dead slot keeps the
            // order.
            this.mKeys[index] = key;
            this.mValues[index] = value;
            return;
        }
        // Compaction runs only when the arrays are full. The search is redone afterwards because
        // indices moved.
        if (this.mGarbage && this.mSize >= this.mKeys.length) {
            gc();
            index = ~ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        }
        if (this.mSize >= this.mKeys.length) {
            // The arrays grow to the helper's size for mSize + 1. Copying the full old arrays
            // keeps every index, and the extra slots start as 0 and null.
            int newCapacity = ContainerHelpers.idealIntArraySize(this.mSize + 1);
            int[] newKeys = new int[newCapacity];
            Object[] newValues = new Object[newCapacity];
            System.arraycopy(this.mKeys, 0, newKeys, 0, this.mKeys.length);
            System.arraycopy(this.mValues, 0, newValues, 0, this.mValues.length);
            this.mKeys = newKeys;
            this.mValues = newValues;
        }
        // Shifts the tail right by one to open slot index.
        if (this.mSize - index != 0) {
            // System.arraycopy copies overlapping ranges as if through a temporary array, so
            // shifting right within the same array does not repeat the first moved element.
            System.arraycopy(this.mKeys, index, this.mKeys, index + 1, this.mSize - index);
            System.arraycopy(this.mValues, index, this.mValues, index + 1, this.mSize - index);
        }
        this.mKeys[index] = key;
        this.mValues[index] = value;
        this.mSize++;
    }

    /**
     * Compacting first makes sizes and indices count only live entries.
     */
    public int size() {
        if (this.mGarbage) {
            gc();
        }
        return this.mSize;
    }

    public int keyAt(int index) {
        if (this.mGarbage) {
            gc();
        }
        // Valid indexes run from 0 to size() - 1. The array rejects only indexes at or beyond its
        // capacity, so an index between mSize and the capacity returns a stale key.
        return this.mKeys[index];
    }

    public E valueAt(int index) {
        if (this.mGarbage) {
            gc();
        }
        return (E) this.mValues[index];
    }

    /**
     * Only values are nulled, so they can be collected. Old keys beyond mSize are ignored.
     */
    public void clear() {
        int count = this.mSize;
        Object[] values = this.mValues;
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        this.mSize = 0;
        this.mGarbage = false;
    }

    public void append(int key, E value) {
        // A key above the last one is appended directly. Any other key goes through the sorted
        // insert.
        if (this.mSize != 0 && key <= this.mKeys[this.mSize - 1]) {
            // A key equal to or below the last key takes the sorted path, so an existing key is
            // overwritten and a smaller one is inserted in place.
            put(key, value);
        } else {
            // No new search is needed after gc(). The key is above the last slot before
            // compaction, and compaction only removes slots, so it stays above every remaining
            // key.
            if (this.mGarbage && this.mSize >= this.mKeys.length) {
                gc();
            }
            if (this.mSize >= this.mKeys.length) {
                int newCapacity = ContainerHelpers.idealIntArraySize(this.mSize + 1);
                int[] newKeys = new int[newCapacity];
                Object[] newValues = new Object[newCapacity];
                System.arraycopy(this.mKeys, 0, newKeys, 0, this.mKeys.length);
                System.arraycopy(this.mValues, 0, newValues, 0, this.mValues.length);
                this.mKeys = newKeys;
                this.mValues = newValues;
            }
            this.mKeys[this.mSize] = key;
            this.mValues[this.mSize] = value;
            this.mSize++;
        }
    }

    @Override
    public String toString() {
        // size() compacts first, so the keyAt and valueAt calls in the loop find mGarbage false
        // and never move entries while the loop runs.
        if (size() <= 0) {
            return "{}";
        }
        // Reserves about 28 characters per entry.
        StringBuilder stringBuilder = new StringBuilder(this.mSize * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.mSize; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(keyAt(i));
            stringBuilder.append('=');
            Object value = valueAt(i);
            // A map containing itself would recurse endlessly in toString.
            if (value != this) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
