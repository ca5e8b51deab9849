/*
 * Holds a tag's raw text with the name/value pairs pulled from it at construction. Equality and
 * hashing use only those pairs, and subclasses can change extraction by overriding parseValues.
 */
package com.melnero.utility.parse;

import com.melnero.utility.obj.NameValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tag implements Serializable {

    private static final long serialVersionUID = 1L;

   
     /**
      * Matches a name, one space or '=', then a quoted value; in out.city="Paris" only city
      * matches, since '.' stops "out".
      */
     public static final String TAG_PATTERN = "<?([A-Za-z_0-9]+)(?:\\s|\\=)\"([^\"]+)\">?";
     private static final Pattern tagPattern = Pattern.compile(TAG_PATTERN);

    private final String origText;
    private final List<NameValue> values;

    public Tag(String tagText) {
       
        origText = tagText;
        // parseValues runs from the constructor, so an override executes before subclass fields
        // are assigned; the wrapper blocks edits through getValues.
        values = Collections.unmodifiableList(parseValues());
    }

    public String getOriginalText() {
        return origText;
    }


    public List<NameValue> getValues() {
        return values;
    }


    protected List<NameValue> parseValues() {
        List<NameValue> nv = new ArrayList<NameValue>();
        Matcher matcher = tagPattern.matcher(origText);
        int end = 0;

        // Searching from the last match end finds the pairs in text order without overlap.
        while (matcher.find(end)) {
            
            String name = matcher.group(1);
            String value = matcher.group(2);

            nv.add(new NameValue(name, value));

            end = matcher.end();
        }

        if (end == 0) {
            return nv;
        }

        return nv;
    }


    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Tag)) {
            return false;
        }

        Tag t = (Tag) obj;

        // The original text is ignored, so a subclass instance can equal a plain Tag with the same
        // pairs.
        return values.equals(t.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }


    @Override
    public String toString() {
       
        StringBuffer sb = new StringBuffer();
        
        // Prints the raw text, then one indented "[name] = value" line per pair.
        sb.append("[TAG TEXT] = "+ getOriginalText() + "\n");
        
        for( NameValue nv: getValues() ){
            sb.append("  ["+  nv.getName() + "] = " + nv.getValue()+"\n");
        }
        
        return sb.toString();
    }
}
