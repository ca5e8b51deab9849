/*
 * Exposes cbr.properties through one lazily created instance that serves both as reader and
 * writer. Because getReader and getWriter return the same object, values set through the writer
 * are read back through the reader.
 */
package com.melnero.utility.file;

public class CBRProperties extends WriteableProperties
    {
    private static final String FILE_NAME = "cbr.properties";

    private static final Character LIST_ITEM_SEPERATOR = '|';

    private CBRProperties ()
        {
        super(FILE_NAME, LIST_ITEM_SEPERATOR);
        }

private static CBRProperties getInstance()
    {
    if (singleton == null)
        {
        singleton = new CBRProperties();
        }
    return singleton;
    }

private static CBRProperties singleton = null;

    public static ReadableProperties getReader ()
        {
        return getInstance();
        }

    public static WriteableProperties getWriter ()
        {
        return getInstance();
        }
    }
