package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out one read-write lock per key and removes it once no thread holds or waits for it, so
 * the map holds only keys in use. The map is static, so all instances share the same locks.
 */
public class LockPool
{
    private class RefLock extends ReentrantReadWriteLock
    {
        private static final long serialVersionUID = 1L;
        public int refCount = 0;
    }

    private static Map<String, RefLock> lockMap = new HashMap<String, RefLock>();

    public void lockRead(String key)
    {
        lock(key, true);
    }

    public void lockWrite(String key)
    {
        lock(key, false);
    }

    public void unlockRead(String key)
    {
        unlock(key, true);
    }

    public void unlockWrite(String key)
    {
        unlock(key, false);
    }

    /**
     * Blocks until the lock is held; every call must be paired with the matching unlock for the
     * same key and mode.
     */
    public void lock(String key, boolean read)
    {
        RefLock refLock;
        synchronized (lockMap)
        {
            refLock = lockMap.get(key);
            if (refLock == null)
            {
                refLock = new RefLock();
                lockMap.put(key, refLock);
            }
            // we have to increase counter here (not under lock), as other threads may decrease it just after their unlock
            refLock.refCount++;
        }

        if (read)
            // increase counter under lock is not needed, as deletion thread will always wait for lock acquisition
            refLock.readLock().lock();
        else
            // increase counter under lock is not needed, as deletion thread will always wait for lock acquisition
            refLock.writeLock().lock();
    }

    /**
     * Must run on the thread that took the lock, as ReentrantReadWriteLock requires. A key that
     * was never locked gives a NullPointerException.
     */
    private void unlock(String key, boolean read)
    {
        synchronized (lockMap)
        {
            RefLock refLock = lockMap.get(key);
            refLock.refCount--;
            // we have to remove it inside sync block, as new thread can add it just after exiting this block
            if (refLock.refCount <= 0)
                lockMap.remove(key);
            // A lock already removed from the map can still be released here; later callers for
            // this key get a new lock.
            if (read)
                refLock.readLock().unlock();
            else
                refLock.writeLock().unlock();
        }
    }
}
