/*
 * Reloads the parent properties and, when DESUtility reports that encryption is on, replaces every
 * entry with its decrypted key and value.
 */
package com.melnero.utility.file;

import com.melnero.utility.security.DESUtility;

import java.util.HashMap;
import java.util.Properties;

/**
Properties whose keys and values are decrypted on load when encryption is enabled.
*/
public class SecureReadableProperties extends ReadableProperties {

  protected SecureReadableProperties(String aFilename, Character aDelimiter) {
    super(aFilename, aDelimiter);
  }

  @Override public void reload() {
    super.reload();

    if(DESUtility.useEncryption()) {
      Properties props = getInternalProps();

      // A snapshot is taken before clearing so the loop can read the encrypted entries while it
      // refills the same Properties. An entry that fails to decrypt is left out, and so is any
      // non-String key.
      HashMap<Object, Object> encProps = new HashMap<>(props);
      props.clear();

      for(Object k: encProps.keySet()) {
        if(k instanceof String) {
          String key = (String)k;
          String value = (String)encProps.get(key);
          try {
            props.put(DESUtility.decrypt(key), DESUtility.decrypt(value));
          } catch (Exception e) {
            getLog().warn("Cannot decrypt key " + key);
          }
        }
      }
    }
  }

}
