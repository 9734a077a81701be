package android.support.v4.e;

/**
 * Sparse int-keyed map. Keys in c stay sorted in the first e slots, with values at the same index
 * in d. A removal only marks its slot with a and sets b, and d() compacts later.
 */
public class l<E> implements Cloneable {
    // Marks a deleted slot until the arrays are compacted
    private static final Object a;
    private boolean b;
    private int[] c;
    private int e;
    private Object[] d;

    @Override
    public Object clone() {
        return a();
    }

    static {
        a = new Object();
    }

    public l() {
        this(10);
    }

    public l(int i) {
        this.b = false;
        if (i == 0) {
            this.c = android.support.v4.e.c.a;
            this.d = android.support.v4.e.c.c;
        } else {
            int a = android.support.v4.e.c.a(i);
            this.c = new int[a];
            this.d = new Object[a];
        }
        this.e = 0;
    }

    public l<E> a() {
        try {
            // super.clone() shares the arrays, so both are cloned to keep the copies independent.
            // Stored values are not copied themselves.
            l<E> copy = (l) super.clone();
            copy.c = (int[]) this.c.clone();
            copy.d = (Object[]) this.d.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public E a(int i) {
        return a(i, null);
    }

    public E a(int i, E e) {
        int a = android.support.v4.e.c.a(this.c, this.e, i);
        // A negative index means the key is absent. A slot holding the deleted marker also yields
        // the default.
        return (a < 0 || this.d[a] == l.a) ? e : (E) this.d[a];
    }

    public void b(int i) {
        int a = android.support.v4.e.c.a(this.c, this.e, i);
        if (a >= 0 && this.d[a] != l.a) {
            // The slot is marked instead of shifting the arrays. b records that compaction is
            // pending.
            this.d[a] = l.a;
            this.b = true;
        }
    }

    public void c(int i) {
        b(i);
    }

    /**
     * Moves live entries down in order, so the keys stay sorted. Vacated value slots are nulled so
     * they hold no references.
     */
    private void d() {
        int count = this.e;
        int[] keys = this.c;
        Object[] values = this.d;
        int kept = 0;
        for (int i = 0; i < count; i++) {
            Object value = values[i];
            if (value != a) {
                if (i != kept) {
                    keys[kept] = keys[i];
                    values[kept] = value;
                    values[i] = null;
                }
                kept++;
            }
        }
        this.b = false;
        this.e = kept;
    }

    public void b(int i, E e) {
        int a = android.support.v4.e.c.a(this.c, this.e, i);
        if (a >= 0) {
            this.d[a] = e;
            return;
        }
        // A negative search result is complemented to get the insertion point, for example -3
        // becomes 2.
        a ^= -1;
        // A deleted slot at the insertion point is reused in place, with no shifting.
        if (a < this.e && this.d[a] == l.a) {
            this.c[a] = i;
            this.d[a] = e;
            return;
        }
        // Compaction runs only when the arrays are full. The search is redone afterwards because
        // indices moved.
        if (this.b && this.e >= this.c.length) {
            d();
            a = android.support.v4.e.c.a(this.c, this.e, i) ^ -1;
        }
        if (this.e >= this.c.length) {
            int newCapacity = android.support.v4.e.c.a(this.e + 1);
            int[] newKeys = new int[newCapacity];
            Object[] newValues = new Object[newCapacity];
            System.arraycopy(this.c, 0, newKeys, 0, this.c.length);
            System.arraycopy(this.d, 0, newValues, 0, this.d.length);
            this.c = newKeys;
            this.d = newValues;
        }
        // Shifts the tail right by one to open slot a.
        if (this.e - a != 0) {
            System.arraycopy(this.c, a, this.c, a + 1, this.e - a);
            System.arraycopy(this.d, a, this.d, a + 1, this.e - a);
        }
        this.c[a] = i;
        this.d[a] = e;
        this.e++;
    }

    /**
     * Compacting first makes sizes and indices count only live entries.
     */
    public int b() {
        if (this.b) {
            d();
        }
        return this.e;
    }

    public int d(int i) {
        if (this.b) {
            d();
        }
        return this.c[i];
    }

    public E e(int i) {
        if (this.b) {
            d();
        }
        return (E) this.d[i];
    }

    /**
     * Only values are nulled, so they can be collected. Old keys beyond e are ignored.
     */
    public void c() {
        int count = this.e;
        Object[] values = this.d;
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        this.e = 0;
        this.b = false;
    }

    public void c(int i, E e) {
        // A key above the last one is appended directly. Any other key goes through the sorted
        // insert.
        if (this.e != 0 && i <= this.c[this.e - 1]) {
            b(i, e);
        } else {
            if (this.b && this.e >= this.c.length) {
                d();
            }
            if (this.e >= this.c.length) {
                int newCapacity = android.support.v4.e.c.a(this.e + 1);
                int[] newKeys = new int[newCapacity];
                Object[] newValues = new Object[newCapacity];
                System.arraycopy(this.c, 0, newKeys, 0, this.c.length);
                System.arraycopy(this.d, 0, newValues, 0, this.d.length);
                this.c = newKeys;
                this.d = newValues;
            }
            this.c[this.e] = i;
            this.d[this.e] = e;
            this.e++;
        }
    }

    @Override
    public String toString() {
        if (b() <= 0) {
            return "{}";
        }
        // Reserves about 28 characters per entry.
        StringBuilder stringBuilder = new StringBuilder(this.e * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.e; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(d(i));
            stringBuilder.append('=');
            Object value = e(i);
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
