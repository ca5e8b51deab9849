package com.melnero.utility.parse;

import com.melnero.utility.obj.NameValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Tag whose values may be rule references written as two word tokens joined by a dot.
 */
public class RefAwareTag extends Tag {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike Tag, quotes are optional and a value stops at a quote, ';', '<' or '>'. So
     * "slot=city.name;" yields ("slot", "city.name").
     */
    private static final String TAG_PATTERN = "<?([A-Za-z_0-9]+)(?:\\s|\\=)\"?([^\";<>]+)\"?>?";

    /**
     * Matches a value that is a rule reference, e.g. "name.x".
     */
    private static final Pattern refPtrn = Pattern.compile("([A-Za-z0-9_]+)[.]([A-Za-z0-9_]+)");
    private static final Pattern refTagPtrn = Pattern.compile(TAG_PATTERN);


    /**
     * @see Tag#Tag(String)
     */
    public RefAwareTag(String aTagText) {
        // Tag's constructor calls the overridden parseValues, so that override must not rely on
        // instance fields of this class.
        super(aTagText);
    }


    /**
     * @return true if any value of this tag is a reference.
     */
    public boolean containsRefs() {
        for ( NameValue nv : getValues()) {

            if (isRef(nv)) {
                return true;
            }
        }

        return false;
    }


    /**
     * @see Tag#parseValues()
     */
    @Override
    protected List<NameValue> parseValues() {

        List<NameValue> nv = new ArrayList<NameValue>();
        Matcher matcher = refTagPtrn.matcher(getOriginalText());
        int end = 0;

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


    /**
     * @param aValue
     *            NameValue containing a reference; e.g. "name.x"
     * @return a new NameValue, name/rule. e.g. "name.x" returns a NameValue
     *         ("name", "x"), or null if the value is not a reference.
     */
    public static NameValue parseRef(NameValue aValue) {

        // matches() needs the whole value to be exactly word.word, so "a.b.c" or "a.b " is not a
        // reference.
        Matcher matcher = refPtrn.matcher(aValue.getValue());

        if (matcher.matches()) {

            String ruleName = matcher.group(1);
            String tagName = matcher.group(2);

            return new NameValue(ruleName, tagName);
        }

        return null;
    }


    /**
     * @return true if NameValue<name, value> contains a reference.
     */
    public static boolean isRef(NameValue aValue) {
        // This uses the same pattern as parseRef, so isRef is true exactly when parseRef returns
        // non-null.
        return (refPtrn.matcher(aValue.getValue()).matches());
    }
}
