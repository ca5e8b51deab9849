/*
 * Gives static access to settings read from autotest.properties through a single, lazily created
 * reader. Each static accessor goes through getReader, so the file is loaded by the
 * SecureReadableProperties constructor on the first call. The accessors cover the prerecorded
 * person list, the test mode, and per-grammar settings keyed by grammar name.
 */
package com.melnero.utility.file;

import java.util.List;

public class AutotestProperties extends SecureReadableProperties
    {
    public static final String PRERECODRED_UTTERANCES_KEY = "PRERECODRED_UTTERANCES_KEY";

    private static final String FILE_NAME = "autotest.properties";
    public static enum AUTOTEST_MODE
        {
        PRERECORDED, TTS, MIXED
        }

    private static final Character LIST_ITEM_SEPERATOR = '|';

    private AutotestProperties ()
        {
        // The '|' separator is handed to the superclass along with the file name.
        super(FILE_NAME, LIST_ITEM_SEPERATOR);
        }

    /**
     * Creates the instance on first use; there is no locking around that check.
     */
    private static AutotestProperties getInstance()
        {
        if (singleton == null)
            {
            singleton = new AutotestProperties();
            }
        return singleton;
        }

    private static AutotestProperties singleton = null;

    public static ReadableProperties getReader ()
        {
        return getInstance();
        }

    public static List<String> getPrerecordedPersons ()
        {
        return getReader().getStringList("prerecorded","persons");
        }

    /**
     * Matches the "mode" value against the enum names without regard to case: "Mixed" gives MIXED,
     * and a missing value falls back to "tts" and gives TTS. Any other text, such as "live",
     * yields null.
     */
    public static AUTOTEST_MODE autotestMode ()
        {
        String mode = getReader().getString(null, "mode", "tts");

        for (AUTOTEST_MODE am : AUTOTEST_MODE.values())
            {
            if (am.name().equalsIgnoreCase(mode))
                return am;
            }

        return null;
        }

    /**
     * The grammar name is passed as the first argument of the lookup; null is returned when no
     * value is set.
     */
    public static String getNameOfConfigFileForTestingGrammar (String aGrammarName)
        {
        return getReader().getString(aGrammarName, "autoanswer.config.file", null);
        }

    public static String getClassNameForTestingGrammar (String aGrammarName)
        {
        return getReader().getString(aGrammarName, "autoanswer.class", null);
        }
    }
