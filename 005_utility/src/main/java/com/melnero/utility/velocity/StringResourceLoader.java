package com.melnero.utility.velocity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Loads a template on the fly: the resource name is the template text itself.
 * 
 * Caching is on and resources are never reported as modified.
 */
public class StringResourceLoader extends ResourceLoader {
	public StringResourceLoader() {
		super();
		// With caching on and isSourceModified always false, each distinct template text is parsed
		// once.
		setCachingOn(true);
	}

	public boolean isSourceModified(Resource resource) {
		// A resource's name is its content, so it can never go out of date.
		return false;
	}

	public long getLastModified(Resource resource) {
		return 0;
	}

	public synchronized InputStream getResourceStream(String aString) {
		try {
			// Encoded as UTF-8 to match the encoding passed to getTemplate.
			return new ByteArrayInputStream(aString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is always supported, so this should not happen
			throw new RuntimeException(ex);
		}
	}

	public void init(ExtendedProperties configuration) {
		rsvc.info("StringResourceLoader init");
	}
}
