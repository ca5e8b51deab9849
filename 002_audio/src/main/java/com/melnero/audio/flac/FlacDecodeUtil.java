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
        AudioInputStream srcStream = flacAudioFileReader.getAudioInputStream(file);
        return srcStream;
    }
    
    public static AudioInputStream getFlacStream(InputStream inStream) throws UnsupportedAudioFileException, IOException {
        FlacAudioFileReader flacAudioFileReader = new FlacAudioFileReader();
        AudioInputStream srcStream = flacAudioFileReader.getAudioInputStream(inStream);
        return srcStream;
    }
    
    public static FormatConversionProvider getFlacConversionProvider() {
        FlacFormatConversionProvider ffcp = new FlacFormatConversionProvider();
        return ffcp;
    }
    
    private FlacDecodeUtil() {};

}
