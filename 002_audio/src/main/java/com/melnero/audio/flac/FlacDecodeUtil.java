/*
 * Static helpers that leave FLAC decoding to the jFLAC service-provider classes. Both openers
 * create a fresh FlacAudioFileReader on each call and return its AudioInputStream, one from a File
 * and one from an already open InputStream. getFlacConversionProvider returns a new
 * FlacFormatConversionProvider for converting decoded FLAC through the javax.sound.sampled SPI,
 * and the private constructor keeps the class from being instantiated.
 */
package com.melnero.audio.flac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.FormatConversionProvider;

import org.apache.log4j.Logger;
import org.jflac.sound.spi.FlacAudioFileReader;
import org.jflac.sound.spi.FlacFormatConversionProvider;

public class FlacDecodeUtil {

    private static Logger Log = Logger.getLogger(FlacDecodeUtil.class);
    
    public static AudioInputStream openFlacFile(File file) throws UnsupportedAudioFileException, IOException {
        FlacAudioFileReader flacAudioFileReader = new FlacAudioFileReader();
        return flacAudioFileReader.getAudioInputStream(file);
    }
    
    public static AudioInputStream getFlacStream(InputStream inStream) throws UnsupportedAudioFileException, IOException {
        FlacAudioFileReader flacAudioFileReader = new FlacAudioFileReader();
        return flacAudioFileReader.getAudioInputStream(inStream);
    }
    
    public static FormatConversionProvider getFlacConversionProvider() {
        return new FlacFormatConversionProvider();
    }
    
    private FlacDecodeUtil() {};

}
