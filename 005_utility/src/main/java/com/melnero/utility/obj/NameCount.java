/*
 * Pairs a name with an Integer count. Ordering puts higher counts first and breaks ties by name,
 * while equality and hashing use the name alone, so two entries with the same name but different
 * counts are equal yet may compare unequal.
 */
package com.melnero.utility.obj;

import java.io.Serializable;

public class NameCount implements Serializable, Comparable<NameCount> {
	
	private static final long serialVersionUID = 1L;


	private String name = null;


	private Integer count = null;


	public NameCount(String aName, Integer aCount) {
		this.name = aName;
		this.count = aCount;
	}


	public NameCount() {
		//this space intentionally left blank
	}


	public String getName() {
		return this.name;
	}


	public void setName(String aName) {
		this.name = aName;
	}


	public Integer getCount() {
		return this.count;
	}


	public void setCount(Integer aCount) {
		this.count = aCount;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(NameCount aOther) {
		// Arguments are swapped so larger counts sort first: counts 5 and 3 put the 5 ahead.
		int comp = aOther.count.compareTo(this.count);
		if(comp == 0) {
			// On equal counts a null own name sorts first, returning -1 even when both names are
			// null.
			if(this.name == null) {
				return -1;
			} else if(aOther.name == null) {
				return 1;
			} else {
				return this.name.compareTo(aOther.name);
			}
		} else {
			return comp;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object aObj) {
		if(aObj instanceof NameCount) {
			NameCount other = (NameCount)aObj;
			return this.name.equals(other.name);
		} else {
			return false;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return this.name + "\t" + this.count;
	}

}
