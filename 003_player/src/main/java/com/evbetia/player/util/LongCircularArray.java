package com.evbetia.player.util;

/**
 * Growable double-ended queue of longs. Capacity is always a power of two so indexes wrap with a
 * bitmask. head == tail means empty, so the array grows as soon as an add fills it.
 */
@SuppressWarnings("WeakerAccess")
public class LongCircularArray
{

    private long[] mElements;
    private int mHead;
    private int mTail;
    private int mCapacityBitmask;

    @SuppressWarnings("SuspiciousNameCombination")
    private void doubleCapacity()
    {
        // Runs only when an add makes head equal tail, i.e. the array is full. Copying head..end
        // and then the wrapped start puts elements in order at 0..oldCapacity-1, e.g. capacity 4
        // with head 2: [c,d,a,b] becomes [a,b,c,d,0,0,0,0] with tail 4.
        final int oldCapacity = mElements.length;
        final int rightLength = oldCapacity - mHead;
        // overflow check
        final int newCapacity = oldCapacity << 1;
        if (newCapacity < 0)
            throw new RuntimeException("Too big");

        long[] newElements = new long[newCapacity];
        System.arraycopy(mElements, mHead, newElements, 0, rightLength);
        System.arraycopy(mElements, 0, newElements, rightLength, mHead);
        mElements = newElements;
        mHead = 0;
        mTail = oldCapacity;
        mCapacityBitmask = newCapacity - 1;
    }

    @SuppressWarnings("unused")
    public LongCircularArray()
    {
        this(8);
    }

    public LongCircularArray(int minCapacity)
    {
        if (minCapacity <= 0)
            throw new IllegalArgumentException("capacity must be positive");

        // Rounds up to a power of two, e.g. 5 becomes 8 and 8 stays 8.
        int arrayCapacity = minCapacity;
        // Find the best power of two to hold elements.
        if (Integer.bitCount(minCapacity) != 1)
            arrayCapacity = Integer.highestOneBit(minCapacity) << 1;

        mCapacityBitmask = arrayCapacity - 1;
        mElements = new long[arrayCapacity];
    }

    /**
     * Adds a value to the circular array on the head of the array.
     */
    public final void addFirst(long element)
    {
        // The mask wraps -1 to the last slot, e.g. head 0 with capacity 8 becomes 7.
        mHead = (mHead - 1) & mCapacityBitmask;
        mElements[mHead] = element;
        if (mHead == mTail)
            doubleCapacity();
    }

    /**
     * Adds a value to the circular array on the tail of the array.
     */
    public final void addLast(long element)
    {
        mElements[mTail] = element;
        mTail = (mTail + 1) & mCapacityBitmask;
        if (mTail == mHead)
            doubleCapacity();
    }

    /**
     * removes and returns the first value in the circular array on the head of the array.
     * If the circular array is empty, this method will throw an
     * {@link ArrayIndexOutOfBoundsException}.
     */
    public final long popFirst()
    {
        if (mHead == mTail)
            throw new ArrayIndexOutOfBoundsException();
        long result = mElements[mHead];
        mElements[mHead] = 0;
        mHead = (mHead + 1) & mCapacityBitmask;
        return result;
    }

    /**
     * removes and returns the last value in the circular array on the tail of the array.
     * If the circular array is empty, this method will throw an {@link ArrayIndexOutOfBoundsException}.
     */
    public final long popLast()
    {
        if (mHead == mTail)
            throw new ArrayIndexOutOfBoundsException();
        final int t = (mTail - 1) & mCapacityBitmask;
        final long result = mElements[t];
        mElements[t] = 0;
        mTail = t;
        return result;
    }

    /**
     * Returns the first value in the circular array on the head of the array.
     * If the circular array is empty, this method will throw an
     * {@link ArrayIndexOutOfBoundsException}.
     */
    public final long getFirst()
    {
        if (mHead == mTail)
            throw new ArrayIndexOutOfBoundsException();
        return mElements[mHead];
    }

    /**
     * Returns the last value in the circular array on tail of the array.
     * If the circular array is empty, this method will throw an {@link ArrayIndexOutOfBoundsException}.
     */
    public final long getLast()
    {
        if (mHead == mTail)
            throw new ArrayIndexOutOfBoundsException();
        return mElements[(mTail - 1) & mCapacityBitmask];
    }

    /**
     * i counts from the head, so 0 is the first element.
     */
    public final long get(int i)
    {
        if (i < 0 || i >= size())
            throw new ArrayIndexOutOfBoundsException();
        final int p = (mHead + i) & mCapacityBitmask;
        return mElements[p];
    }

    public final int size()
    {
        // The mask handles wrap-around, e.g. capacity 8, head 6, tail 2: (2-6)&7 = 4.
        return (mTail - mHead) & mCapacityBitmask;
    }

    /**
     * isEmpty test whether the circular array is empty.
     * <p/>
     * <p/>
     * True if the circular array has no elements.
     * False if the circular array has at least one values in it.
     */
    public final boolean isEmpty()
    {
        return mHead == mTail;
    }

    /**
     * Copies this array's state into to, reallocating its storage only when the lengths differ.
     */
    public void copy(LongCircularArray to)
    {
        if (to.mElements.length != mElements.length)
        {
            to.mElements = new long[mElements.length];
            to.mCapacityBitmask = mCapacityBitmask;
        }
        System.arraycopy(mElements, 0, to.mElements, 0, mElements.length);

        to.mHead = mHead;
        to.mTail = mTail;
        to.mCapacityBitmask = mCapacityBitmask;
    }

    /**
     * Drops the head and appends element, returning the dropped value, or 0 when empty. Size stays
     * the same or goes from 0 to 1, so the array never fills and no growth check is needed.
     */
    public final long popFirstAddLast(long element)
    {
        long result;
        if (mHead != mTail)
        {
            result = mElements[mHead];
            mElements[mHead] = 0;
            mHead = (mHead + 1) & mCapacityBitmask;
        }
        else
            result = 0;

        mElements[mTail] = element;
        mTail = (mTail + 1) & mCapacityBitmask;

        return result;
    }
}
