/*
 * Turns an object into a text token and back: encode zips it via BlobHelper and Base64-encodes;
 * decode reverses this. Null maps to null.
 */
package com.melnero.utility.string;

import com.melnero.utility.translate.BlobHelper;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class StringEncoder {
    
    public static Object decode(String code) throws IOException, ClassNotFoundException {
        if( code != null ) {
            // Default charset on both sides; Base64 output is ASCII.
            byte [] ezb = code.getBytes();
            byte [] zb = Base64.decodeBase64(ezb);
            return BlobHelper.zippedBytesToObject(zb);
        }
        else
            return null;
    }
    public static String encode(Object obj) throws IOException {
        if( obj != null ) {
            byte [] zb = BlobHelper.objectToZippedBytes(obj);
            byte [] ezb = Base64.encodeBase64(zb);
            return new String(ezb);
        }
        else
            return null;
    }

}
