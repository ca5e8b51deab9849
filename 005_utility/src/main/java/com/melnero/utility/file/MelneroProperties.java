package com.melnero.utility.file;

/**
Primary configuration file.
 */
public class MelneroProperties extends SecureReadableProperties {

  private MelneroProperties() {
    super("melnero.properties", '|');
  }

  private static final MelneroProperties INSTANCE = new MelneroProperties();

  public static MelneroProperties getInstance() {
    return INSTANCE;
  }

  /**
   * Returns xml:lang string in XHTML documents.
   *
   * returns "en-US" unless locally configured to something else.
   */
  public static String getXmlLangSpec() {
    return getInstance().getString("language", "xml", "en-US");
  }

  /**
   * Strips the region subtag, so "en-US" gives "en". A spec with no hyphen, or one that starts
   * with a hyphen, is returned whole.
   */
  public static String getXmlLang() {
    String spec = getXmlLangSpec();
    int idx = spec.indexOf('-');
    if(idx > 0) {
      return spec.substring(0, idx);
    }
    return spec;
  }

}
