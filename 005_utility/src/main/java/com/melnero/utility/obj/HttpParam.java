package com.melnero.utility.obj;

import com.melnero.utility.http.HttpUtility;

/**
 * A subclass of NameValue that encodes the value when set.  The original
 * name and value are retained.
 */
public class HttpParam extends NameValue {

	private static final long serialVersionUID = 1L;


	private String origName = null;

	private String origValue = null;


	/**
	 * origName stays null, and only setValue fills origValue.
	 */
	public HttpParam() {
		//this space intentionally left blank
	}


	public HttpParam(String name, String value) {
		super(name, value);

		this.origName = name;
		this.origValue = value;
	}


	public HttpParam(NameValue nv) {
		this(nv.getName(), nv.getValue());
	}


	public String getOrigName() {
		return this.origName;
	}


	public String getOrigValue() {
		return this.origValue;
	}


	@Override
	public void setValue(String value) {
		// The parent holds the value run through HttpUtility.escapeUrlParam, while origValue keeps
		// the argument as given. getDecoded is built from the kept originals.
		super.setValue(HttpUtility.escapeUrlParam(value));

		this.origValue = value;
	}


	public NameValue getDecoded() {
		return new NameValue(this.origName, this.origValue);
	}

}
