/*
 * Formats values for Velocity templates: eval expands template text against a VelocityContext, and
 * the encode and escape methods run that expanded text through URL encoding or quote and XML
 * escaping. Amounts become dollar-and-cent phrases in English or Spanish, and digit strings are
 * split into spaced groups with the last character of each group wrapped in a res:int tag. Small
 * integers become English words. Each string helper that takes template text calls eval first, so
 * its result depends on the context the instance was built with. toInt, toLong and the currency
 * methods treat null or non-numeric input as zero.
 */
package com.melnero.utility.velocity;

import com.melnero.utility.translate.Csv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * A collection of methods for manipulating output, to be used with Velocity
 */
public class OutputUtils {
    /**
     * Caps the total number of StringProcessor.processv calls in eval, counting the first pass
     * made before the loop.
     */
    private static final int MAX_EVAL_PASSES = 5;
    /**
     * Context handed to every StringProcessor.processv call in eval; it is null when the instance
     * comes from the no-argument constructor.
     */
    private final VelocityContext ctx;

    /**
     * Wraps the map in a new VelocityContext, so templates see its keys as variables.
     */
    public OutputUtils(Map<String, Object> aMap) {
        ctx = new VelocityContext(aMap);
    }

    /**
     * Uses the given context as is, so values later put into it are visible to eval.
     */
    public OutputUtils(VelocityContext aCtx) {
        ctx = aCtx;
    }

    /**
     * Leaves ctx null; the number, index and grouping helpers never read it, but every eval call
     * passes that null to StringProcessor.processv.
     */
    public OutputUtils() {
        ctx = null;
    }

    public boolean isNull(Object aObj) {
        return aObj == null;
    }

    /**
     * Expands the text with eval and then URL-encodes the result as UTF-8. An
     * UnsupportedEncodingException is rethrown as IllegalArgumentException carrying the unexpanded
     * text.
     */
    public String encode(String aText) throws Exception {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        try {
            return URLEncoder.encode(eval(aText), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException("not convertable to utf-8: " + aText, ex);
        }
    }

    /**
     * Spells an amount as dollars and cents, e.g. 12345.67 gives "12 thousand 300 45 dollars and
     * 67 cents". Null or text that is not signed digits and dots counts as 0 and gives "0 dollars
     * and 0 cents". Amounts of a million dollars or more fall back to "$%.2f".
     */
    public String asCurrency(Object aNumber) {
        Double amount = new Double(0);
        if (aNumber instanceof Number) {
            Number number = (Number)aNumber;
            amount = new Double(number.doubleValue());
        } else {
            // Only plain signed digit-and-dot strings are parsed, so "1,000" or "$5" stay at zero
            // instead of making parseDouble throw.
            if (aNumber != null && aNumber.toString().matches("[+-]?[0-9.]+")) {
                amount = Double.parseDouble(aNumber.toString());
            }
        }
        int dollars = amount.intValue();
        double mod = amount.doubleValue() - dollars;
        // Cents come from the fraction rounded to the nearest hundredth. 999.15 has a fraction of
        // about 0.1499999, which rounds to 15.
        long cents = Math.round(mod * 100);
        // A fraction that rounds up to a full dollar carries over: 4.999 gives 4 dollars and 100
        // cents, which becomes 5 dollars and 0 cents.
        if (cents == 100) {
            ++dollars;
            cents = 0;
        }
        if (dollars < 0) { return ""; }
        String centsStr = cents + (cents == 1L ? " cent" : " cents");
        // A pure-cents amount drops the dollar part, e.g. 0.01 gives "1 cent". Zero dollars and
        // zero cents does not match here and falls through to "0 dollars and 0 cents".
        if ((dollars == 0) && (cents > 0)) { return centsStr; }
        if (dollars == 1) {
            return "1 dollar and " + centsStr;
        } else if (dollars < 100) {
            return dollars + " dollars and " + centsStr;
        } else if (dollars < 1000) {
            if ((dollars % 100) == 0) {
                return dollars + " dollars and " + centsStr;
            } else {
                // Splits a non-round hundreds value into its hundreds and its last two digits: 250
                // gives "200 50 dollars and 0 cents".
                int tens = dollars % 100;
                int hundreds = dollars - tens;
                return hundreds + " " + tens + " dollars and " + centsStr;
            }
        } else if (dollars < 1000000) {
            String thousands;
            int numThousands = dollars / 1000;
            int remainder = dollars % 1000;
            // Thousands counts of 100 or more that are not whole hundreds use the same split, e.g.
            // 150000 gives "100 50 thousand ".
            if ((numThousands >= 100) && (numThousands % 100 != 0)) {
                int tens = numThousands % 100;
                int hundreds = numThousands - tens;
                thousands = hundreds + " " + tens + " thousand ";
            } else {
                thousands = numThousands + " thousand ";
            }
            if (remainder == 0) {
                return thousands + "dollars and " + centsStr;
            } else if (remainder == 1) {
                return thousands + "1 dollars and " + centsStr;
            } else {
                // Recurses on the amount minus whole thousands, so the cents carry into the tail:
                // 12345.67 recurses on 345.67.
                return thousands + asCurrency(Double.valueOf(amount.doubleValue() - (1000 * numThousands)));
            }
        } else {
            return String.format("$%.2f", amount);
        }
    }

    /**
     * Spanish counterpart of asCurrency with the same parsing, rounding and carry steps. Here a
     * value of exactly 100 uses the plain "dólares" branch, and a split hundreds value is wrapped
     * in a res:ann tag with value "and".
     */
    public String asUsCurrencyInEsp(Object aNumber) {
        Double amount = new Double(0);
        if (aNumber instanceof Number) {
            Number number = (Number)aNumber;
            amount = new Double(number.doubleValue());
        } else {
            if (aNumber != null && aNumber.toString().matches("[+-]?[0-9.]+")) {
                amount = Double.parseDouble(aNumber.toString());
            }
        }
        int dollars = amount.intValue();
        double mod = amount.doubleValue() - dollars;
        long cents = Math.round(mod * 100.0);
        if (cents == 100) {
            ++dollars;
            cents = 0;
        }
        if (dollars < 0) { return ""; }
        String centavos = cents + (cents == 1 ? " centavo" : " centavos");
        if ((dollars == 0) && (cents > 0)) {
            return centavos;
        }
        if (dollars == 1)
            return "un dólar y " + centavos;
        if (dollars <= 100)
            return dollars + " dólares y " + centavos;
        if (dollars < 1000) {
            if ((dollars % 100) == 0) {
                return dollars + " dólares y " + centavos;
            }
            int tens = dollars % 100;
            int hundreds = dollars - tens;
            // Example: 250 gives "<res:ann value="and">200</res:ann> 50 dólares y 0 centavos".
            return "<res:ann value=\"and\">" + hundreds + "</res:ann> " + tens + " dólares y " + centavos;
        }
        if (dollars < 1000000) {
            String thousands;
            int numThousands = dollars / 1000;
            int remainder = dollars % 1000;
            // Same split of the thousands count as in asCurrency, ending in " mil " instead of "
            // thousand ".
            if ((numThousands >= 100) && (numThousands % 100 != 0)) {
                int tens = numThousands % 100;
                int hundreds = numThousands - tens;
                thousands = hundreds + " " + tens + " mil ";
            } else {
                thousands = numThousands + " mil ";
            }
            if (remainder == 0) {
                return thousands + "dólares y " + centavos;
            }
            if (remainder == 1)
                return thousands + "1 dólares y " + centavos;
            // keep the cents when spelling out the remainder below one thousand
            return thousands + asUsCurrencyInEsp(Double.valueOf(amount.doubleValue() - (1000 * numThousands)));
        }
        // Amounts of a million dollars or more fall back to a plain number with two decimals after
        // a dollar sign.
        return String.format("$%.2f", amount); }

    /**
     * Prints sample outputs, then checks asCurrency over every combination of thousands 0 to 999,
     * hundreds 0 to 8, units 0 to 99 and cents 0 to 99. Expected strings exist only for thousands
     * 0 and 1, and any result that differs from them is printed.
     */
    public static void main(String[] args)
    {
        // An empty map is enough here because only the grouping and currency helpers are called,
        // and they never read the context.
        OutputUtils u = new OutputUtils(new HashMap());
        System.out.println(u.spacedGrouped("12345678", "3;3;2"));
        System.out.println(u.spacedGroupedPhonetic("12345Q", "3,3"));

        System.out.println(u.asCurrency(Integer.valueOf(0)));
        System.out.println(u.asCurrency(Double.valueOf(0.0D)));
        System.out.println(u.asCurrency(Double.valueOf(0.0D)));
        System.out.println(u.asCurrency(Double.valueOf(0.0D)));
        System.out.println(u.asCurrency(Double.valueOf(0.0D)));
        System.out.println(u.asCurrency(Double.valueOf(0.0D)));
        System.out.println(u.asCurrency(Double.valueOf(0.0D)));
        System.out.println(u.asCurrency(Double.valueOf(250.00D)));
        System.out.println(u.asCurrency(Double.valueOf(999.15D)));

        System.out.println(u.asUsCurrencyInEsp(Integer.valueOf(0)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(0.0D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(0.0D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(0.0D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(0.0D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(0.0D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(0.0D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(250.00D)));
        System.out.println(u.asUsCurrencyInEsp(Double.valueOf(999.15D)));

        for (int i = 0; i < 1000; ++i)
            System.out.println(numberAsWords(i));
        System.out.println("Anything printed out below is a bug:");
        String result = null;
        for (int t = 0; t <= 999; ++t)
            for (int k = 0; k < 9; ++k)
                for (int j = 0; j <= 99; ++j)
                    for (int i = 0; i <= 99; ++i) {
                        // The amount is built as t thousands plus k hundreds plus j units plus i
                        // cents, e.g. t=1, k=2, j=3, i=4 gives 1203.04.
                        result = u.asCurrency(t * 1000 + k * 100 + j + i * 0.01D);
                        if (t == 0) {
                            if (k == 0) {
                                if (j == 0) {
                                    if (i == 0) {
                                        if (!result.equals(j + " dollars and " + i + " cents"))
                                            System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                    } else if (i == 1) {
                                        if (!result.equals(i + " cent"))
                                            System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                    } else if (!result.equals(i + " cents"))
                                        System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result); 
                                } else if (j == 1) {
                                    if (i == 1) {
                                        if (!result.equals(j + " dollar and " + i + " cent"))
                                            System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                    } else if (!result.equals(j + " dollar and " + i + " cents"))
                                        System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result); 
                                } else if (i == 1) {
                                    if (!result.equals(j + " dollars and " + i + " cent"))
                                        System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                } else if (!result.equals(j + " dollars and " + i + " cents")) {
                                    System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                }
                            } else if (k >= 1) {
                                if (j == 0) {
                                    if (i == 0) {
                                        // For whole hundreds the expected text is the hundreds
                                        // digit followed by "00", matching the "200 50" split
                                        // asCurrency produces.
                                        if (!result.equals(k + "00 dollars and 0 cents"))
                                            System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                    } else if (i == 1) {
                                        if (!result.equals(k + "00 dollars and 1 cent"))
                                            System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                    } else if (!result.equals(k + "00 dollars and " + i + " cents")) {
                                        System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                    }
                                } else if (i == 1) {
                                    if (!result.equals(k + "00 " + j + " dollars and " + i + " cent"))
                                        System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                } else if (!result.equals(k + "00 " + j + " dollars and " + i + " cents")) {
                                    System.out.println("asCurrent(" + (k * 100 + j + i * 0.01D) + ") returns " + result);
                                }
                            }
                        } else if (t == 1) {
                            if (k == 0) {
                                if (j == 0) {
                                    if (i == 1) {
                                        if (!result.equals(t + " thousand dollars and " + i + " cent"))
                                            System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result);
                                    } else if (!result.equals(t + " thousand dollars and " + i + " cents"))
                                        System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result); 
                                } else if (i == 1) {
                                    if (!result.equals(t + " thousand " + j + " dollars and " + i + " cent"))
                                        System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result);
                                } else if (!result.equals(t + " thousand " + j + " dollars and " + i + " cents"))
                                    System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result); 
                            } else if (j == 0) {
                                if (i == 1) {
                                    if (!result.equals(t + " thousand " + k + "00 dollars and " + i + " cent"))
                                        System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result);
                                } else if (!result.equals(t + " thousand " + k + "00 dollars and " + i + " cents"))
                                    System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result); 
                            } else if (i == 1) {
                                if (!result.equals(t + " thousand " + k + "00 " + j + " dollars and " + i + " cent"))
                                    System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result);
                            } else if (!result.equals(t + " thousand " + k + "00 " + j + " dollars and " + i + " cents"))
                                System.out.println("asCurrent(" + (t * 1000 + k * 100 + j + i * 0.01D) + ") returns " + result); 
                        }
                    }
    }

    /**
     * Feeds the text through StringProcessor.processv until one pass returns what it was given or
     * five passes have run. Each pass then sees the output of the one before, so a value that
     * itself holds template text gets expanded too. Null or empty input returns "" without any
     * pass.
     */
    public String eval(String aText) throws Exception
    {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        String prior = aText;
        String output = StringProcessor.processv(prior, ctx);

        int i = 1;
        for (;i < MAX_EVAL_PASSES && !output.equals(prior); ++i) {
            prior = output;
            output = StringProcessor.processv(prior, ctx);
        }
        // This runs after the loop, so a "$" produced by replacing "%$%" is never fed back into
        // another pass.
        output = output.replace("%$%", "$");
        return output;
    }

    /**
     * Evaluates first, then backslash-escapes single quotes, then XML-escapes. The XML step leaves
     * the backslashes added before it untouched.
     */
    public String escapeSinglesAndXml(String aText) throws Exception {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        String escaped = eval(aText).replace("'", "\\'");
        return nonEvalEscapeXml(escaped);
    }

    public String escapeSingles(String aText) throws Exception {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        return eval(aText).replace("'", "\\'");
    }

    public String escapeDoubles(String aText) throws Exception {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        return eval(aText).replace("\"", "\\\"");
    }

    public String escapeXml(String aText) throws Exception {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        return nonEvalEscapeXml(eval(aText));
    }

    public String unescapeXml(String aText) throws Exception {
        if (aText == null || aText.length() == 0) {
            return "";
        }
        return nonEvalUnscapeXml(eval(aText));
    }

    /**
     * "&" is replaced first so the ampersands in the "&lt;" and "&gt;" entities it adds are not
     * escaped again. Quotes are left as they are.
     */
    private String nonEvalEscapeXml(String aText) {
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reverses the three entity replacements made by nonEvalEscapeXml, handling "&amp;" first.
     */
    private String nonEvalUnscapeXml(String aText) {
        return aText.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
    }

    /**
     * Returns the values 0 to aMax-1 in order, for template loops; aMax of 0 gives an empty array.
     * Values outside 0 to 1000 are rejected.
     */
    public int[] indexArray(int aMax) {
        if (aMax < 0 || aMax > 1000) {
            throw new IllegalArgumentException("invalid index length: " + aMax);
        }
        int[] array = new int[aMax];
        for (int i = 0; i < aMax; ++i) {
            array[i] = i;
        }
        return array;
    }

    /**
     * Builds the same range as indexArray as comma-separated text, e.g. 4 gives "0,1,2,3". Because
     * "0" is always written first, aMax of 0 and 1 both return "0".
     */
    public String indexString(int aMax) {
        if (aMax < 0 || aMax > 1000) {
            throw new IllegalArgumentException("invalid index length: " + aMax);
        }
        StringBuilder str = new StringBuilder();
        str.append("0");
        for (int i = 1; i < aMax; ++i) {
            str.append(",").append(i);
        }
        return str.toString();
    }

    public int randomNumber(int aMax) {
        // For a positive aMax the result lies between 0 and aMax-1, because Math.random() is below
        // 1 and the cast truncates.
        return (int)(Math.random() * aMax);
    }

    /**
     * Only unsigned digit strings are parsed, so "-5" or " 7" give 0. A digit string beyond int
     * range makes Integer.parseInt throw NumberFormatException.
     */
    public int toInt(Object aObj) {
        if (aObj instanceof Number)
            return ((Number)aObj).intValue();
        if (aObj instanceof String && aObj.toString().matches("[0-9]+")) {
            return Integer.parseInt(aObj.toString());
        }
        return 0;
    }

    /**
     * Same rules as toInt but with long range.
     */
    public long toLong(Object aObj) {
        if (aObj instanceof Number)
            return ((Number)aObj).longValue();
        if (aObj instanceof String && aObj.toString().matches("[0-9]+")) {
            return Long.parseLong(aObj.toString());
        }
        return 0L;
    }

    public String spaced(String aStr)
    {
        return spaced(aStr, " ");
    }

    /**
     * Strips all whitespace, then writes each character but the last followed by the delimiter,
     * with a space added to the delimiter when it lacks one. The last character is wrapped in a
     * res:int tag with value "fi". "123" with " " gives "1 2  <res:int value="fi">3</res:int>".
     * Input with no non-whitespace characters makes charAt(-1) throw.
     */
    public String spaced(String aStr, String aDelim) {
        String delim = aDelim;
        if (!aDelim.endsWith(" ")) {
            delim = aDelim + " ";
        }
        String src = aStr.replaceAll("\\s", "");
        StringBuilder str = new StringBuilder();
        int lastIdx = src.length() - 1;
        for (int i = 0; i < lastIdx; ++i) {
            str.append(src.charAt(i)).append(delim);
        }
        char last = src.charAt(lastIdx);
        str.append(" <res:int value=\"fi\">").append(last).append("</res:int>");
        return str.toString();
    }

    /**
     * Applies the pairs from the two CSV lists in order, each as a literal replace over the whole
     * string. A later pair sees the output of earlier ones, so from "a,b" to "b,c" turns "a" into
     * "c". Lists of different lengths are rejected.
     */
    public String translate(String aStr, String aFromCsv, String aToCsv)
    {
        String[] fr = Csv.escapedCsvToArray(aFromCsv);
        String[] to = Csv.escapedCsvToArray(aToCsv);
        if (fr.length != to.length) {
            throw new IllegalArgumentException(aFromCsv + " doesn't match " + aToCsv);
        }
        String str = aStr;
        for (int i = 0; i < fr.length; ++i) {
            str = str.replace(fr[i], to[i]);
        }
        return str;
    }

    public String spacedGrouped(String aStr, String aGroupSpec) {
        return spacedGrouped(aStr, aGroupSpec, false);
    }

    public String spacedGroupedPhonetic(String aStr, String aGroupSpec) {
        return spacedGrouped(aStr, aGroupSpec, true);
    }

    /**
     * Each run of digits in the group spec is a group size, and any other spec character is copied
     * with a trailing space as a separator. "12345678" with "3;3;2" gives "1 2 <res:int
     * value="fi">3</res:int>; 4 5 <res:int value="fi">6</res:int>; 7 <res:int
     * value="fi">8</res:int>". Input characters left after the spec runs out are dropped.
     */
    private String spacedGrouped(String aStr, String aGroupSpec, boolean aPhonetic) {
        StringBuilder buf = new StringBuilder();
        String groups = aGroupSpec.replaceAll("\\s", "");
        String src = aStr.replaceAll("\\s", "");
        char[] chars = src.toCharArray();
        int j = 0;
        for (int i = 0; (i < groups.length()) && (j < chars.length); ++i) {
            int len = numLeadingDigits(groups.substring(i));
            if (len > 0)
            {
                int groupSize = Integer.parseInt(groups.substring(i, i + len));
                // Jumps past the rest of a multi-digit size such as "12"; the loop's own increment
                // moves past its last digit.
                i += len - 1;
                // Stops one character early so that chars[j++] below still has a character to take
                // as the group's final one when the input is shorter than the group.
                for (int k = 0; (k < groupSize - 1) && (j < chars.length - 1); ++j)
                {
                    if ((aPhonetic) && (Character.isLetter(chars[j])))
                        buf.append(phonetic(String.valueOf(chars[j])));
                    else {
                        buf.append(chars[j]);
                    }
                    buf.append(' ');
                    k++;
                }
                // The final character of every group goes in a res:int tag with value "fi", as in
                // spaced.
                char last = chars[j++];
                buf.append("<res:int value=\"fi\">");
                if ((aPhonetic) && (Character.isLetter(last)))
                    buf.append(phonetic(String.valueOf(last)));
                else {
                    buf.append(last);
                }
                buf.append("</res:int>");
            } else {
                buf.append(groups.charAt(i));
                buf.append(' ');
            }
        }
        return buf.toString();
    }

    /**
     * Counts the digits at the start of the string, e.g. "12;3" gives 2, and returns the full
     * length when every character is a digit.
     */
    private int numLeadingDigits(String aStr) {
        for (int i = 0; i < aStr.length(); ++i) {
            if (!Character.isDigit(aStr.charAt(i)))
                return i;
        }
        return aStr.length();
    }

    /**
     * Matches a single letter case-insensitively and returns it in quotes followed by a code word,
     * e.g. "q" gives "'Q' as in quebec". 'A' also gets a sub tag whose alias is 'Ay'. Null, empty,
     * longer strings and non-letters come back unchanged.
     */
    public String phonetic(String aStr)
    {
        if (aStr != null && aStr.length() == 1 && Character.isLetter(aStr.charAt(0)))
        {
            char c = Character.toUpperCase(aStr.charAt(0));
            switch (c) {
                case 'A':
                    return "<sub alias=\"'Ay'\">'A'</sub> as in alpha";
                case 'B':
                    return "'B' as in bravo";
                case 'C':
                    return "'C' as in charlie";
                case 'D':
                    return "'D' as in delta";
                case 'E':
                    return "'E' as in echo";
                case 'F':
                    return "'F' as in foxtrot";
                case 'G':
                    return "'G' as in golf";
                case 'H':
                    return "'H' as in hotel";
                case 'I':
                    return "'I' as in india";
                case 'J':
                    return "'J' as in juliet";
                case 'K':
                    return "'K' as in kilo";
                case 'L':
                    return "'L' as in lima";
                case 'M':
                    return "'M' as in mike";
                case 'N':
                    return "'N' as in november";
                case 'O':
                    return "'O' as in oscar";
                case 'P':
                    return "'P' as in papa";
                case 'Q':
                    return "'Q' as in quebec";
                case 'R':
                    return "'R' as in romeo";
                case 'S':
                    return "'S' as in sierra";
                case 'T':
                    return "'T' as in tiger";
                case 'U':
                    return "'U' as in uniform";
                case 'V':
                    return "'V' as in victor";
                case 'W':
                    return "'W' as in whiskey";
                case 'X':
                    return "'X' as in x-ray";
                case 'Y':
                    return "'Y' as in yankee";
                case 'Z':
                    return "'Z' as in zulu";
            }
        }

        return aStr;
    }

    /**
     * Strips every tag that has no ">" or line break inside it, shortens "say or enter" to
     * "enter", and swaps two fixed words (with either case of their first letter) for other fixed
     * names. Null or empty input comes back unchanged.
     */
    public String toMessengerText(String prompt) {
        if ((prompt == null) || (prompt.length() == 0)) return prompt;
        return prompt.replaceAll("<[^>\r\n]*>", "").replace("say or enter", "enter").replaceAll("[Cc]harter", "Ultra Cable").replaceAll("[Ss]pectrum", "nBeyond");
    }

    /**
     * Indexed by value 0 to 19, and also by the hundreds digit in numberAsWords.
     */
    private static String[] numberWordsTo19 = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };

    /**
     * Indexed by the tens digit; index 0 is never reached because tens values below 2 are handled
     * through numberWordsTo19.
     */
    private static String[] numberWordsTens = { "zero", "ten", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };

    /**
     * Builds English words for 0 to 999 and throws outside that range. 305 gives "three hundred
     * five", 240 gives "two hundred forty", and 200 gives "two hundred" once the trailing space is
     * trimmed.
     */
    public static String numberAsWords(int n)
    {
        if ((n < 0) || (n > 999))
            throw new RuntimeException("only 0 to 999");
        if (n <= 19) return numberWordsTo19[n];
        StringBuilder sb = new StringBuilder();
        int hundreds = n / 100;
        if (hundreds > 0)
            sb.append(numberWordsTo19[hundreds] + " hundred ");
        n -= hundreds * 100;
        // Remainders below 20 take a single word from numberWordsTo19; a remainder of zero adds
        // nothing.
        if (n < 20) {
            if (n > 0) sb.append(numberWordsTo19[n]); 
        }
        else {
            int tens = n / 10;
            n -= tens * 10;
            if (tens > 0) sb.append(numberWordsTens[tens] + " ");
            if (n > 0) sb.append(numberWordsTo19[n]);

        }

        // Trims the trailing space left when the hundreds or tens part is the last one written.
        return sb.toString().trim();
    }
}
