/*
 * Maps int keys to objects in two parallel arrays. Slots holding the DELETED sentinel are squeezed
 * out lazily by compact() before size, keyAt or valueAt report anything.
 */
package app.chat;

public class SparseObjectArray<E> {
	
    private static final Object DELETED = new Object();
    private boolean needsCompaction = false;
    private int[] keys;
    private Object[] values;
    private int size;
    
    public SparseObjectArray() {
        this(10);
    }

    public SparseObjectArray(int i) {
        // Capacity is rounded up by idealIntArraySize: the default 10 becomes 13, since 40 rounds
        // up to 52, which divided by 4 is 13.
        i = idealIntArraySize(i);
        keys = new int[i];
        values = new Object[i];
        size = 0;
    }
    
    /**
     * Shifts live entries left in place and keeps their order; j counts the survivors and becomes
     * the new size.
     */
    private void compact() {
        int i = size;
        int j = 0;
        int keyArray[] = keys;
        Object valueArray[] = values;
        for(int k = 0; k < i; k++) {
            Object obj = valueArray[k];
            if(obj != DELETED) {
                if(k != j) {
                    keyArray[j] = keyArray[k];
                    valueArray[j] = obj;
                }
                j++;
            }
        }
        
        needsCompaction = false;
        size = j;
    }
    
    public int size() {
        if(needsCompaction)
            compact();
        return size;
    }

    public int keyAt(int i) {
        if(needsCompaction)
            compact();
        return keys[i];
    }
    
	@SuppressWarnings("unchecked")
	public E valueAt(int i) {
        if(needsCompaction)
            compact();
        return (E)values[i];
    }
    
    public void clear() {
        for(int i = 0; i < size; i++)
            values[i] = null;
        size = 0;
        needsCompaction = false;
    }

    static int idealArraySize(int i) {
        // Returns the smallest 2^j - 12, for j from 4 to 31, that is at least i, or i itself when
        // none is.
        for(int j = 4; j < 32; j++) {
            int k = (1 << j) - 12;
            if(i <= k)
                return k;
        }
        return i;
    }

    static int idealIntArraySize(int i) {
        return idealArraySize(i * 4) / 4;
    }

}
