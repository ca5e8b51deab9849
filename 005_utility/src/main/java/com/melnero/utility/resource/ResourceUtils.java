/*
 * Resolves location strings to Spring resources and reads them either as a stream or as text.
 */
package com.melnero.utility.resource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class ResourceUtils {
  
  private static final Log log = LogFactory.getLog(ResourceUtils.class);
  
  public static Resource getResource(String aLocation) {
    log.warn("getResource: aLocation=" + aLocation);
    DefaultResourceLoader drl = new DefaultResourceLoader();
    // DefaultResourceLoader maps a classpath: prefix to a class-path resource, tries other strings
    // as URLs and otherwise treats them as class-path paths. It does not check that the resource
    // exists, so a missing resource fails only when it is opened.
    return drl.getResource(aLocation);
  }
  
  public static InputStream getInputStream(String aLocation) throws IOException {
    log.warn("getInputStream: aLocation=" + aLocation);
    Resource resource = getResource(aLocation);
    return resource.getInputStream();
  }
 
  public static String toString(Resource aResource) throws IOException {
    if (aResource == null) System.out.println("resource is null");
    InputStream is = aResource.getInputStream();
    if (is == null) System.out.println("is is null");
    // Decodes with the platform default charset and leaves the stream open.
    String text = IOUtils.toString(is);
    if (text == null) System.out.println("text is null");
    return text;
  }
  
}
