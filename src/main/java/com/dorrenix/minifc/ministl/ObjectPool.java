/*
 * Keeps a pool of instances of one class, created reflectively through its no-argument
 * constructor, split between a free list and a used list. newInstance hands out the last free
 * object and moves it to the used list. When none are free, it first moves used objects that
 * report themselves recycle-eligible back to the free list. If the free list is still empty, it
 * grows the pool by half the initial size, at least one object.
 */
package com.dorrenix.minifc.ministl;

public class ObjectPool {
    public ArrayList freeObjs;
    public ArrayList usedObjs;
    private Class objectClass;
    private int poolSize;

    /**
     * @param objectClass The class of the allocating object.
     * @param poolSize The number of pre-allocating objects
     */
    public ObjectPool(Class objectClass, int poolSize) {
        this.objectClass = objectClass;
        this.poolSize = poolSize;
        this.freeObjs = new ArrayList(poolSize, 50, "ObjPool.freeObjs");
        this.usedObjs = new ArrayList(poolSize, 50, "ObjPool.usedObjs");

        preallocate(this.poolSize);
    }

    private void preallocate(int newpoolsize) {
        for (int i = 0; i < newpoolsize; i ++) {
            // A failed instantiation ends the loop, so fewer objects than requested may be added.
            try {
                freeObjs.addElement(objectClass.newInstance());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                break;
            } catch (InstantiationException e) {
                e.printStackTrace();
                break;
            }
        }
    }// end of preallocate

    public void destruct() {
        freeObjs.destruct();
        usedObjs.destruct();
    }// end of destruct

    public void dumpInfo() {
    }// end of dumpInfo

    public Object newInstance() {
        if (freeObjs.size == 0) {
            // Walking backwards keeps the indices of unvisited elements valid while elements are
            // removed.
            for (int i = usedObjs.size - 1; i >= 0; i--) {
                // Every object in the used list must implement Recyclable, or this cast throws
                // ClassCastException.
                Recyclable obj = (Recyclable) usedObjs.elementAt(i);
                if (obj.isRecycleEligible()) {
                    usedObjs.removeElementAt(i);
                    freeObjs.addElement(obj);
                    obj.onRecycle();
                }
            }
        }

        if (freeObjs.size == 0) {
			dumpInfo();
            preallocate(Math.max(this.poolSize >> 1, 1));
        }

        // Taking the last element avoids shifting the rest of the free list.
        int index = freeObjs.size - 1;
        Object followingObj = freeObjs.elementAt(index);
        freeObjs.removeElementAt(index);
        usedObjs.addElement(followingObj);
        return followingObj;
    }// end of newInstance

}
