package com.dorrenix.minifc.ministl;

import java.util.Enumeration;

/**
 * 
 * <p>
 * This is a minimal hashtable, similar to the J2SE Hashtable. 
 * Null values are not allowed.
 * <p>  
 * It makes no guarantees concerning the order of elements in the map. On 
 * startup, by default it is allocated a hash bin by way of an array. As more elements are
 * placed into the table so the number of hash bins is automatically expanded.
 * <p>
 * Methods such as put and get that operate on individual mappings (key-value pairs) take a key 
 * parameter and a value parameter. The key specifies the mapping of the value with which it is to 
 * be associated.
 * <p>
 * Objects used as keys must implement a way of calculating object hashcodes independent of the method 
 * the object derives from. This class uses public int hashCode() to calculate 32-bit hashcodes.
 * Entries are taken from a shared object pool.
 *
 */

public class HashMap
{
  /**
   * A single entry pool is shared by every map.
   */
  private static ObjectPool entryPool=new ObjectPool( (new HashMapEntry()).getClass(), 300 );
  
	/** 
	 * The hash table data. 
	 */
	private transient HashMapEntry table[];
	
	/** 
	 * The total number of entries in the hash table. 
	 */
	private transient int count;
	
	/** 
	 * Rehashes the table when count reaches this threshold. 
	 */
	private int threshold;

	/**
	 * Constructs a new HashMap with a capacity of 64.
	 */
	public HashMap() 
	{
		this( 64 );
	}

	/**
	 * Constructs a new, empty HashMap with the given initial capacity.
	 *
	 * @param initialCapacity initial capacity of the hashtable
	 */
	public HashMap(int initialCapacity) 
	{
		if (initialCapacity < 0)
		{
			throw new IllegalArgumentException();
		}
		if (initialCapacity == 0) { initialCapacity = 1; }

		table = new HashMapEntry[initialCapacity];
		// Threshold is three quarters of capacity, rounded down: 64 gives 48, 128 gives 96. A
		// capacity of 1 gives 0, so the first put rehashes to 3.
		threshold = (initialCapacity * 3) >> 2;
	}

	/**
	 * Rehashes the contents of the hashtable into a hashtable with
	 * a larger capacity. This method is called automatically when the
	 * number of keys in the hashtable reaches the threshold.
	 */
	private void rehash() 
	{
		int oldCapacity = table.length;
		HashMapEntry[] oldTable = table;

		// Capacity grows to 2n+1, for example 64 to 129, with threshold 96.
		int newCapacity = (oldCapacity << 1) + 1;
		HashMapEntry[] newTable = new HashMapEntry[newCapacity];

		threshold = (newCapacity * 3) >> 2;
		table = newTable;

		// Existing entries are relinked, not reallocated. Chains are rebuilt by pushing to the
		// head, so order within a bin may change.
		for (int i=oldCapacity; i-->0; ) 
		{
			HashMapEntry tab = oldTable[i];
			HashMapEntry old;
			
			while (tab != null) 
			{
				old  = tab;
				tab = tab.next;
				// Masking the sign bit keeps the index non-negative for negative hash codes.
				int index = (old.hash&0x7FFFFFFF) % newCapacity;
				old.next = newTable[index];
				newTable[index] = old;
			}
		}
	}

		
	public void clear() 
	{
		HashMapEntry tab[] = table;
		HashMapEntry tabi;
		
		// Capacity is kept; only the bins are emptied and entry references dropped.
		int l=tab.length;
		while (--l >= 0)
		{
			if (tab[l] != null)
			{
				tabi=tab[l];
				do
				{
					tabi.key = null;
					tabi.value = null;
				} while ((tabi = tabi.next) != null);
			}
			tab[l] = null; 
		}
		count = 0; 
	}
	
	/**
	 * Tests if some key maps into the specified value in this hashtable.
	 * This operation is more expensive than the public boolean containsKey(Object).
	 *
	 * @return     true if and only if some key maps to the
	 *             <code>value</code> argument in this hashtable as 
	 *             determined by the <tt>equals</tt> method;
	 *             <code>false</code> otherwise.
	 * @exception  NullPointerException  if the value is <code>null</code>.
	 */
	public boolean contains(Object value) 
	{
		if (value == null)
		{
			throw new NullPointerException();
		}

		HashMapEntry tab[] = table;
		int i = tab.length;
		HashMapEntry entry;
		
		// Visits every entry, whereas containsKey only walks one bin.
		while (--i >= 0)
		{
			entry=tab[i];
			while (entry != null)
			{
				if (entry.value.equals( value ))
				{
					return true;
				}
				entry = entry.next;
			}
		}
		return false;
	}

	/**
	 * Tests if the specified hash is a key in this hashtable.
	 *
	 * @param   key   possible key.
	 * @return  true if and only if an entry with the given hash 
	 *          is in this hashtable; <code>false</code> otherwise.
	 */
	public boolean containsKey(int key) 
	{
		HashMapEntry tab[] = table;
		HashMapEntry e = tab[(key&0x7FFFFFFF) % tab.length];
		
		while (e != null)
		{
			// Matches on the stored hash alone, so an entry put with an object key whose hashCode
			// equals key also matches. The same holds for get, put and remove by int.
			if (e.hash == key)
			{
				return true;
      }
			e = e.next;
		}
		return false;
	}

	/**
	 * Tests if the specified object is a key in this hashtable.
	 *
	 * @param   key   possible key.
	 * @return  true if and only if the specified object 
	 *          is a key in this hashtable, as determined by the 
	 *          <tt>equals</tt> method; <code>false</code> otherwise.
	 */
	public boolean containsKey(Object key) 
	{
		HashMapEntry tab[] = table;
		// A null key throws NullPointerException here.
		int hash = key.hashCode();
		HashMapEntry e = tab[(hash&0x7FFFFFFF) % tab.length];
		
		while (e != null)
		{
			if ((e.hash == hash && e.key.equals( key )))
      {
				return true;
      }
			e = e.next;
		}
		return false;
	}

	/**
	 * Returns an enumeration of the values in this hashtable.
	 * (Use the Enumeration methods on the returned object to 
	 * fetch the elements sequentially.) Note that allocation of the
	 * enumeration is not synchronized.
	 *
	 * @return  an enumeration of the values in this hashtable.
	 */
	public Enumeration elements() 
	{
		// Values and keys are enumerated over the table array as it is at this call.
		return (Enumeration)new HashMapEnumerator(table, false);
	}
	
	/**
	 * Returns the value to which the specified key is mapped in this hashtable.
	 *
	 * @param   key   a key in the hashtable.
	 * @return  the value to which the key is mapped in this hashtable;
	 *          <code>null</code> if the key is not mapped to any value in
	 *          this hashtable.
	 */
	public Object get(int key) 
	{
		HashMapEntry tab[] = table;
		HashMapEntry e = tab[(key&0x7FFFFFFF) % tab.length];
		
		while (e != null)
		{
			if (e.hash == key)
			{
				return e.value;
      }
			e = e.next;
		}
		return null;
	}

	/**
	 * Returns the value to which the specified key is mapped in this hashtable.
	 *
	 * @param   key   a key in the hashtable.
	 * @return  the value to which the key is mapped in this hashtable;
	 *          <code>null</code> if the key is not mapped to any value in
	 *          this hashtable.
	 */
	public Object get(Object key) 
	{
		HashMapEntry tab[] = table;
		int hash = key.hashCode();
		HashMapEntry e = tab[(hash&0x7FFFFFFF) % tab.length];
		
		while (e != null)
		{
			if ((e.hash == hash && e.key.equals( key )))
      {
				return e.value;
      }
			e = e.next;
		}
		return null;
	}

	/**
	 * Tests if this hashtable maps no keys to values.
	 *
	 * @return  <code>true</code> if this hashtable maps no keys to values;
	 *          <code>false</code> otherwise.
	 */
	public boolean isEmpty() 
	{
		return count == 0;
	}

	/**
	 * Returns an enumeration of the keys in this hashtable.
	 *
	 * @return  an enumeration of the keys in this hashtable.
	 */
	public Enumeration keys() 
	{
		return (Enumeration)new HashMapEnumerator(table, true);
	}

	/**
	 * Maps the specified <code>hash</code> to the specified 
	 * <code>value</code> in this hashtable. The value cannot be <code>null</code>. 
	 *
	 * <p>The value can be retrieved by calling the <code>get</code> method 
	 * with the same hash.
	 *
	 * @param      hash    the hashtable key. 
	 * @param      value   the value.
	 * @return     the previous value of the specified key in this hashtable, 
	 *             or <code>null</code> if it did not have one.		
	 * @exception  NullPointerException  if the value is
	 *               <code>null</code>.
	 */
	public Object put(int hash, Object value) 
	{
		// Make sure the value is not null
		if (value == null)
		{
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		HashMapEntry tab[] = table;
		// Int and object keys share one table and are indexed the same way.
		int index = (hash&0x7FFFFFFF) % tab.length;
		HashMapEntry e;

		Object old;
		e = tab[index];
		
		while (e != null)
		{
			if (e.hash == hash)
			{
				// Replace the value and return the previous one
				old = e.value;
				e.value = value;
				return(old);
			}
			e = e.next;
		}
		// Otherwise null will have to do..
		old = null;

		// See if the count has reached the threshold in which
		// case grow the hash bin by a factor of 2.
	    	if (count >= threshold)
	       	{
			// Rehash the table 
			rehash();
			// tab and index refer to the old table, so insertion restarts against the rehashed
			// one. The retry cannot rehash again because count is now below the new threshold.
			old = put( hash, value );
		} else 
		{
			e=(HashMapEntry)entryPool.newInstance();
			e.hash=hash;
			// There is no key object for a hash-only entry, so the map itself is stored in the key
			// field.
			e.key=this;
			e.value=value;
			e.next = tab[index];
			tab[index] = e;
			count++;
		}
		return old;
	}

	/**
	 * Maps the specified <code>key</code> to the specified 
	 * <code>value</code> in this hashtable. Neither the key nor the 
	 * value can be <code>null</code>. 
	 *
	 * <p>The value can be retrieved by calling the <code>get</code> method 
	 * with a key that is equal to the original key.
	 *
	 * @param      key     the hashtable key. 
	 * @param      value   the value.
	 * @return     the previous value of the specified key in this hashtable, 
	 *             or <code>null</code> if it did not have one.		
	 * @exception  NullPointerException  if the key or value is
	 *               <code>null</code>.
	 */
	public Object put(Object key, Object value) 
	{
		// Make sure the value is not null
		if (value == null)
		{
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		HashMapEntry tab[] = table;
	    	int hash = key.hashCode();
		int index = (hash&0x7FFFFFFF) % tab.length;
		HashMapEntry e;

		Object old;
		e = tab[index];

		while (e != null)
		{
			if ((e.hash == hash && e.key.equals( key )))
			{
				// Replace the value and return the previous one
				old = e.value;
				e.value = value;
				return(old);
			}
			e = e.next;
		}
		// Otherwise null will have to do..
		old = null;

		// See if the count has reached the threshold in which
		// case grow the hash bin by a factor of 2.
	    	if (count >= threshold) 
	       	{
			// Rehash the table if the threshold is reached
			rehash();
			old = put( key, value );
		} else 
		{
      e=(HashMapEntry)entryPool.newInstance();
			e.hash=hash;
			e.key=key;
			e.value=value;
			e.next = tab[index];
			tab[index] = e;
			count++;
		}
		return old;
	}

	/**
	 * Removes the key (and its corresponding value) from this hashtable.
	 * This method does nothing if the key is not in the hashtable.
	 *
	 * @param   key   the key that needs to be removed.
	 */
	public Object remove(int key) 
	{
		HashMapEntry tab[] = table;
		int index=(key&0x7FFFFFFF) % tab.length;
		HashMapEntry e = tab[index];
		HashMapEntry last = null;
		
		while (e != null) 
		{
			if (e.hash != key)
			{
				last = e;
				e = e.next;
			} else
			{
				if (last != null)
				{
					last.next = e.next;
				} else 
				{
					tab[index] = e.next;
				}
				// The unlinked entry's references are cleared; the removed value is still
				// returned, or null if the key was absent.
				count--;
				// destruct it.
				Object old = e.value;
				e.key = null;
				e.value = null;
				return old;
			}
		}
		return null;
	}

	/**
	 * Removes the key (and its corresponding value) from this
	 * hashtable. This method does nothing if the key is not in the
	 * hashtable.
	 *
	 * @param   key   the key that needs to be removed.
	 */
	public Object remove(Object key) 
	{
		HashMapEntry tab[] = table;
		int hash = key.hashCode();
		int index=(hash&0x7FFFFFFF) % tab.length;
		HashMapEntry e = tab[index];
		HashMapEntry last = null;
		
		while (e != null) 
    {
			if ((e.hash != hash || !e.key.equals( key )))
			{
				last = e;
				e = e.next;
			} else
			{
				if (last != null)
				{
					last.next = e.next;
				} else 
				{
					tab[index] = e.next;
				}

				count--;

				Object old = e.value;
				e.key = null;
				e.value = null;
				return old;
			}
		}
		return null;
	}

	/**
	 * Returns the number of keys in this hashtable.
	 *
	 * @return  the number of keys in this hashtable.
	 */
	public int size() 
	{
		return count;
	}

	/**
	 * Returns a rendering of this Hashtable as a string surrounded by curly braces.
	 * Adjacent key-value pairs are separated by the characters <code>", "</code>
	 * (comma and space). Each key-value pair is rendered as the key followed by an
	 * "equals" sign <tt>=</tt> followed by the associated value. Keys and values 
	 * are converted to Strings as by <tt>toString</tt>.
	 *	
	 * @return a string representation of this Hashtable.
	 */
	@Override
	public String toString() 
	{
		// Iterate through this map, obtaining the key & value at each loop.
		// Assemble a String to represent the data in here.

		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		// Relies on keys() and elements() walking the table in the same order, so the i-th key
		// pairs with the i-th value.
		Enumeration k = keys();
		Enumeration e = elements();
		String sKey;
		String sVal;

		buf.append("{");

		for (int i = 0; i <= max; i++) {
		    Object key = k.nextElement();
		    // An entry put by hash alone holds the map itself as its key.
		    sKey = key == this ? "(this Map)" : key.toString();
		    sVal = e.nextElement().toString();
			buf.append(sKey + "=" + sVal);
		    if (i < max) {
		        buf.append(", ");
		    }
		}

		buf.append("}");

		return buf.toString();

	}
}
