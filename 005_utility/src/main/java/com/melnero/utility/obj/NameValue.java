package com.melnero.utility.obj;

import java.io.Serializable;
import java.util.Objects;

/**
A name with a value.
*/
public class NameValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String value;

  public NameValue() {
  }

  public NameValue(String aName, String aValue) {
    name = aName;
    setValue(aValue);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String aValue) {
    value = aValue;
  }

  @Override public boolean equals(Object aObj) {
    if (!(aObj instanceof NameValue)) {
      return false;
    }
    NameValue nv = (NameValue)aObj;
    return Objects.equals(name, nv.name) && Objects.equals(value, nv.value);
  }

  @Override public int hashCode() {
    return Objects.hash(name, value);
  }

  @Override public String toString() {
    return name + "=" + value;
  }

}
