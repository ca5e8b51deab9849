package com.melnero.utility.obj;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.melnero.utility.json.JsonSerializable;
import com.melnero.utility.json.JsonUtils;

/**
 * A selectable choice for use in HTML select objects.
 */
public class SelectChoice implements Cloneable, Comparable<SelectChoice>, JsonSerializable {
	
	private String name;

	private String value;

	private boolean selected;
	
	
	/**
	 * Create a new uninitialized instance.
	 */
	public SelectChoice() {
	}


	/**
	 * Create a new empty select choice with the given value.
	 * @param aValue The value of field choice.
	 */
	public SelectChoice(String aValue) {
		this.value = aValue;
	}
	
	public SelectChoice(DBObject dbo) {
		// Only fields present in dbo are read. Absent ones keep their defaults: null name, null
		// value, not selected.
		if (dbo == null) {
			throw new IllegalArgumentException("The specified DBObject is null");
		}
		
		if (dbo.containsField("name")) {
			this.name = JsonUtils.asString(dbo.get("name"));
		}
		if (dbo.containsField("value")) {
			this.value = JsonUtils.asString(dbo.get("value"));
		}
		if (dbo.containsField("selected")) {
			this.selected = JsonUtils.asBoolean(dbo.get("selected"));
		}
	}
	
	
	/**
	 * @return the printable name of this option.  If this.name is not set, the
	 * value will be returned in its place.
	 */
	public String getName() {
		if(this.name == null) {
			return this.value;
		} else {
			return this.name;
		}
	}


	/**
	 * @param aName the printable named to associated with this option.
	 */
	public void setName(String aName) {
		this.name = aName;
	}


	/**
	 * @return the value to associated with this option
	 */
	public String getValue() {
		return this.value;
	}


	/**
	 * @param aValue the value to associated with this option
	 */
	public void setValue(String aValue) {
		this.value = aValue;
	}


	/**
	 * @return true if this choice is selected.
	 */
	public boolean isSelected() {
		return this.selected;
	}


	/**
	 * @param aSelected true if this choice is selected, false otherwise.
	 */
	public void setSelected(boolean aSelected) {
		this.selected = aSelected;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectChoice clone() {
		SelectChoice clone = new SelectChoice();
		// Copies the raw name, so a clone with no name still falls back to its value.
		clone.setName(this.name);
		clone.setValue(this.value);
		clone.setSelected(this.selected);
		
		return clone;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(SelectChoice aOther) {
		// Orders by display name, so a choice without a name sorts by its value. Both display
		// names must be non-null.
		return getName().compareTo(aOther.getName());
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Requires a non-null value. It uses the display name, so a choice with no name equals one
		// whose name is set to the same text as its value.
		return getName().hashCode() ^ this.value.hashCode();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object aObj) {
		if(this == aObj) return true;
		else
		
		if(aObj instanceof SelectChoice) {
			SelectChoice o = (SelectChoice)aObj;
			return getName().equals(o.getName()) && (this.value.equals(o.value));
		} else {
			return false;
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		if (this.selected) {
			return getName() + "=" + this.value + " SELECTED";
		} else {
			return getName() + "=" + this.value;
		}
	}
	
	@Override
	public DBObject toDBObject() {
		DBObject dbo = new BasicDBObject(3);
		// Writes the raw name field, possibly null, not the value fallback that getName returns.
		dbo.put("name", name);
		dbo.put("value", value);
		dbo.put("selected", selected);
		return dbo;
	}
	
}
