/*
 * Command-line tool that encrypts or decrypts every key and value of a Java properties file with
 * DESUtility, storing each as hex ciphertext. With no arguments it runs defaultAction on a fixed
 * path, and with "keygen" it prints a new hex key. With "enc" or "dec" plus a file, it writes the
 * result beside the input under a "_enc" or "_dec" suffix. Decryption succeeds only with the key
 * used to encrypt, which depends on the environment variable DESUtility reads.
 */
package com.melnero.utility.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * PURPOSE         : DES Properties Tool
 *
 */

public class SimpleDESPropertiesTool {
    public SimpleDESPropertiesTool() {
    }

    public static void main(String[] args) throws Exception {
        // Each early branch ends in System.exit, so control never falls into the later argument
        // checks.
        if (args.length == 0) {
            defaultAction();
            System.exit(0);
        }
        
        if (args.length == 1 && "keygen".equals(args[0])) {
            byte[] key = DESUtility.generateKey();
            String keyString = DESUtility.byteArrayToHexString(key);
            System.out.println("Key = " + keyString);
            System.exit(0);
        }

        
        // Any count other than two, including a single word other than keygen, prints usage and
        // exits.
        if (args.length != 2) {
            usage();
            System.exit(0);
        }
        
        boolean enc = false;
        if ("enc".equalsIgnoreCase(args[0])) {
            enc = true;
        }else if ("dec".equalsIgnoreCase(args[0])) {
            enc = false;
        }else {
            System.err.println("Please specify either enc or dec.");
        }

        File file = new File(args[1]);
        if (!file.exists() || !file.isFile()){
            System.err.println("Invalid file - "+args[1]);
        }

        // Command-line runs always write the output file rather than printing.
        if (enc)
            encrypt(file, true);
        else
            decrypt(file,true);
    }

    /**
     * The local flags fix the behaviour: with keyGen false and enc true it encrypts the fixed
     * file, and with writeFile false it only prints the result.
     */
    private static void defaultAction() throws Exception 
    {
        File file = new File("C:\\Tomcat5.5.20\\common\\classes\\resolvity.properties");
        boolean enc = true;
        boolean keyGen = false;
        boolean writeFile = false;

        if (keyGen)
        {
            byte[] key = DESUtility.generateKey();
            String keyString = DESUtility.byteArrayToHexString(key);
            System.out.println("Key = " + keyString);
        }
        else 
        {
            if (enc)
                encrypt(file, writeFile);
            else
                decrypt(file,writeFile);
        }
    }

    private static void encrypt(File file, boolean  writeFile) throws Exception 
    {
        // The absolute form gives a parent directory even for a bare name, so app.properties in
        // the working directory yields app.properties_enc there.
        String parentDir = file.getAbsoluteFile().getParent();
        String encName = file.getName()+"_enc" ;

        Properties unenc = new Properties();
        unenc.load( new FileInputStream(file) );

        Properties enc = new Properties();
        for (Object key : unenc.keySet())
        {
            // Properties loaded from a stream hold only String keys; the check guards the cast
            // below.
            if ( !(key instanceof String) ) continue;

            String k = (String) key;
            String v = unenc.getProperty(k);

            // Keys are encrypted as well as values, and hex keeps the ciphertext valid as
            // properties text.
            String ek = DESUtility.byteArrayToHexString(DESUtility.encrypt(k.getBytes()));
            String ev = DESUtility.byteArrayToHexString(DESUtility.encrypt(v.getBytes()));

            enc.put(ek,ev);
        }

        if (writeFile)
        {
            File newFile = new File ( parentDir+File.separatorChar+encName );
            // FileOutputStream replaces any existing file of that name.
            enc.store( new FileOutputStream(newFile), "" );
        }
        else
        {
            // Entries print in the table's hash order, not in file order.
            System.out.println("======= properties ("+enc.size()+") =========");
            for (Object key : enc.keySet())
            {
                String k = (String) key;
                String v = enc.getProperty(k);
                System.out.println( k +" = " + v);
            }
            System.out.println("======= properties =========");
        }
    }

    private static void decrypt(File file, boolean writeFile) throws Exception 
    {
        String parentDir = file.getAbsoluteFile().getParent();
        String decName = file.getName() + "_dec";

        Properties enc = new Properties();
        enc.load( new FileInputStream(file) );

        Properties dec = new Properties();
        for (Object key : enc.keySet())
        {
            if ( !(key instanceof String) ) continue;

            String k = (String) key;
            String v = enc.getProperty(k);

            // Every key and value must be hex ciphertext under the current key. A single plain
            // entry throws, and since output happens only after the loop, nothing is then written
            // or printed.
            String dk = DESUtility.decrypt(k);
            String dv = DESUtility.decrypt(v);

            dec.put(dk,dv);
        }

        if (writeFile)
        {

            File newFile = new File ( parentDir+File.separatorChar+decName );
            dec.store( new FileOutputStream(newFile), "" );
        }
        else
        {
            System.out.println("======= properties ("+dec.size()+") =========");
            for (Object key : dec.keySet())
            {
                String k = (String) key;
                String v = dec.getProperty(k);
                System.out.println( k +" = " + v);
            }
            System.out.println("======= properties =========");
        }
    }

    private static void usage() 
    {
        System.err.println(SimpleDESPropertiesTool.class.getName()+" enc|dec file_name");
    }
}
