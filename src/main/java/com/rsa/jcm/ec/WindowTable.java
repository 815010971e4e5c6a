package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Table of <code>DualElement</code> entries together with a fill count.
 */
public class WindowTable implements JCMCloneable, SensitiveData, Serializable {

    /**
     * count is a fill marker set by callers. setCount does not check it against the capacity.
     */
    private int count;
    private DualElement[] entries;

    /**
     * Leaves entries null, so allocate must be called before getEntry or getCapacity.
     */
    public WindowTable() {
        ;
    }

    /**
     * Allocate a new window table of specified size.
     * @param capacity The number of window table entries to allocate.
     */
    public WindowTable(int capacity) {
        this.allocate(capacity);
    }

    /**
     * Get the <code>DualElement</code> stored in this window table at index
     * @param index
     * @return DualElement for given index
     */
    public DualElement getEntry(int index) {
        return entries[index];
    }

    /**
     * Allocates this window table for a specified number of entries
     * 
     * @param capacity Number of window table entries to allocate.
     */
    public void allocate(int capacity) {
        // Any existing entries are zeroed before the array is replaced, and count goes back to 0.
        this.clearSensitiveData();
        // One slot more than requested is allocated. For example, allocate(4) makes getCapacity()
        // return 5.
        this.entries = new DualElement[capacity + 1];

        for (int i = 0; i < this.entries.length; ++i) {
            this.entries[i] = new DualElement();
        }

        this.count = 0;
    }

    /**
     * Gets the count of the number of entries in this window table.
     * @return The count (fill count) of this window table
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Set the count of number of entries in this window table.
     * 
     * @param count
     *            the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the number of dual elements in this window table.
     * @return the number of allocated DualElements available in this table.
     */
    public int getCapacity() {
        return this.entries.length;
    }

    /**
     * Make a copy of this window table
     * @return The clone.
     */
    public Object clone() {
        WindowTable cloneOut;
        try {
            cloneOut = (WindowTable) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.", e);
        }

        // Entries go into a new array, so the clone does not share the original's array.
        cloneOut.entries = new DualElement[this.entries.length];
        CloneHelper.cloneArray(this.entries, cloneOut.entries);
        return cloneOut;
    }

    public void clearSensitiveData() {
        Zeroizer.clearArray(this.entries);
        this.count = 0;
    }
}
