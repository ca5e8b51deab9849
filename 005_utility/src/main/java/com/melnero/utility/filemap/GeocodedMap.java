/*
 * Reads a text file in which each line holds a latitude, a longitude and comma-separated key=value
 * pairs, and turns each good line into a GeoData entry. It also builds a lookup map keyed by the
 * normalized "key" value of each entry. search() scans every entry against a center point and
 * returns the nearest ones within a radius. When listening is requested, a ReloadableListener
 * thread calls reload(), and reload() swaps the list and the map together under the object lock.
 * makeGeocodedLine() writes lines in the format that parseLine() reads.
 */
package com.melnero.utility.filemap;

import com.melnero.utility.log.Timing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeocodedMap implements ReloadableFile {
	protected static final Log log = LogFactory.getLog(GeocodedMap.class);
	
	/**
	 * Keyed by cleanKey() of each entry's "key" value; always rebuilt from the current geodata
	 * list so the two stay in step.
	 */
	private Map<String,GeoData> reverse;
	private List<GeoData> 		geodata;
	private final File file;
	
	/**
	 * Throws IllegalArgumentException if the file is missing and RuntimeException if load()
	 * returns null. An empty but readable file is accepted here, unlike in reload(). The listener
	 * starts only after both fields are set, so its first reload sees a fully built object.
	 */
	public GeocodedMap(String aFilename, boolean aListen){
		this.file = new File(aFilename);
		if(!this.file.exists()){
			throw new IllegalArgumentException("file not found: "+this.file.getAbsolutePath());
		}
		this.geodata=load(this.file);
		if(this.geodata==null){
			throw new RuntimeException("unable to load data from "+this.file.getAbsolutePath());
		}
		this.reverse=reverseMap(this.geodata);
		if(aListen){
			Thread listener = new ReloadableListener(this);
			listener.start();
		}
	}
	synchronized public int getSize(){
		return geodata.size();
	}

	/**
	 * aCenter must be non-null; only its lat and lon are used.
	 */
	synchronized public List<GeoData> search(GeoData aCenter, int aMaxRadius, int aMaxResults){
		return search(aCenter.lat, aCenter.lon, aMaxRadius, aMaxResults);
	}

	//linear scan over all entries, results ordered by distance
	synchronized public List<GeoData> search(float aLat, float aLon, int aMaxRadius, int aMaxResults){
		// Holds the object lock for the whole scan, so a reload cannot swap geodata partway
		// through.
		long start=Timing.startTime();
		List<GeoData> matches = new ArrayList<GeoData>();
		for(GeoData geo:geodata){
			float dist = geo.getDistance(aLat, aLon);
			// Strict less-than: an entry at exactly aMaxRadius is left out; the radius is in
			// whatever unit getDistance returns.
			if(dist<aMaxRadius){
				matches.add(geo);
			}
		}
		// Distances are computed again for sorting, nearest first.
		matches.sort(Comparator.comparingDouble(geo -> geo.getDistance(aLat, aLon)));
		// Example: 12 entries within the radius and aMaxResults 7 give max 7, so the loop below
		// copies the 7 nearest.
		int max=Math.min(aMaxResults, matches.size());
		List<GeoData> list=new ArrayList<GeoData>(max);
		Iterator<GeoData> itr=matches.iterator();
		while(list.size()<max){
			list.add(itr.next());
		}
		log.info("found "+list.size()+" results in "+Timing.ellapsedTime(start)+"ms");
		return list;
	}
	
	/**
	 * Normalizes the argument the same way the stored keys were normalized, so "Main St" and
	 * "main-st" hit the same entry; a null aKey throws NullPointerException in cleanKey().
	 */
	public GeoData lookup(String aKey){
		return reverse.get(cleanKey(aKey));
	}
	
	/**
	 * Reads the file without holding the lock, so searches keep using the old data during the
	 * read. A failed or empty load leaves the old data in place and returns false, which makes the
	 * listener try again on its next poll.
	 */
	public boolean reload(){
		log.warn("reloading "+file.getAbsolutePath());
		List<GeoData> loaded=load(file);
		if(loaded!=null && !loaded.isEmpty()){
			setGeodata(loaded);
			return true;
		}
		return false;
	}
	
	public File getFile(){
		return file;
	}
	
	/**
	 * Replaces the list and its map in one locked step, so synchronized readers never see one
	 * without the other.
	 */
	private synchronized void setGeodata(List<GeoData> aList){
		geodata=aList;
		reverse=reverseMap(aList);
	}
	
	/**
	 * Blank lines are skipped and bad lines are dropped with a warning. Any exception, including
	 * an I/O error, gives null instead of a partial list. The reader uses the platform default
	 * charset.
	 */
	private static List<GeoData> load(File aFile){
		long start=Timing.startTime();
		log.info("loading "+aFile.getAbsolutePath());
		List<GeoData> list = new ArrayList<GeoData>();
		try{
			InputStream is = new FileInputStream(aFile);
			BufferedReader rdr=new BufferedReader(new InputStreamReader(is));
			try{
				String line=null;
				while((line=rdr.readLine())!=null){
					if(line.trim().length()==0){continue;}
					GeoData data=parseLine(line);
					if(data!=null){
						list.add(data);
					}
				}
			}finally{
				rdr.close();
			}
		}catch(Exception ex){
			log.error(ex.getMessage(), ex);
			return null;
		}
		log.info("loaded "+list.size()+" lines in "+Timing.ellapsedTime(start)+"ms");
		return list;
	}
	
	private static GeoData parseLine(String aLine){
		// Both coordinates need a decimal point with at least one digit after it, and a comma must
		// follow the longitude. "32.9,-96.7,key=x" passes, while "32,-96,key=x" and "32.9,-96.7"
		// are rejected.
		if(!aLine.matches("[+-]?[0-9]*[.][0-9]+,[+-]?[0-9]*[.][0-9]+,.*")){
			log.warn("unparsable line: "+aLine);
			return null;
		}
		// Values were URL-encoded when written, so a comma inside a value is stored as %2C and
		// does not split the line here; String.split also drops trailing empty fields.
		String[] parts=aLine.split(",");
		float lat=Float.parseFloat(parts[0]);
		float lon=Float.parseFloat(parts[1]);
		Map<String,String> data=new HashMap<String,String>();
		
		for(int i=2; i<parts.length; i++){
			String[] pair=parts[i].split("=");
			String key=pair[0];
			// "key" and "key=" both split to one part, so both store an empty value.
			if(pair.length==1){
				data.put(key,"");
			}else if(pair.length==2){
				String val=dec(pair[1]);
				data.put(key, val);
			}else{
				log.warn("unparsable data: "+parts[i]+" in line "+aLine);
				return null;
			}
		}
		return new GeoData(lat,lon,data);
	}
	
	/**
	 * A null value becomes "", and values are trimmed before encoding. UTF-8 is always supported,
	 * so the catch is not expected to run.
	 */
	private static String enc(String aStr){
		try{
			if(aStr==null){return "";}
			return URLEncoder.encode(aStr.trim(),"UTF-8");
		}catch(UnsupportedEncodingException ex){
			throw new RuntimeException(ex);
		}
	}
	private static String dec(String aStr){
		try{
			if(aStr==null){return "";}
			return URLDecoder.decode(aStr,"UTF-8");
		}catch(UnsupportedEncodingException ex){
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Entries without a "key" value cannot be found through lookup(). If two keys clean to the
	 * same string, the later entry wins.
	 */
	private static Map<String,GeoData> reverseMap(List<GeoData> aList){
		Map<String,GeoData> map = new HashMap<String,GeoData>();
		for(GeoData geo:aList){
			String key=geo.getVal("key");
			if(key!=null){
				map.put(cleanKey(key), geo);
			}
		}
		return map;
	}
	
	/**
	 * Example: "Main St.-North" becomes "main st.-north", then "main st  north", then "main st
	 * north". Commas are kept, and leading or trailing spaces are not trimmed.
	 */
	private static String cleanKey(String aKey){
		String key=aKey.toLowerCase().replaceAll("[^a-z0-9,]"," ");
		key=key.replaceAll(" +", " ");
		return key;
	}
	
	/**
	 * @param aLat latitude
	 * @param aLon longitude
	 * @param aData key value data to be URL encoded
	 * @return the comma separated line in the format read by parseLine()
	 */
	public static String makeGeocodedLine(float aLat, float aLon, Map<String,String> aData){
		StringBuilder str=new StringBuilder();
			str.append(aLat).append(",").append(aLon);
		// Keys are written as-is, so they must not contain ',' or '=' if the line is to parse
		// back; only the values are encoded.
		for(String key:aData.keySet()){
			String encoded=enc(aData.get(key));
			str.append(",").append(key).append("=").append(encoded);			
		}
		return str.toString();
	}
	
	/**
	 * Loads a fixed path, prints the entry count, looks up one key, and prints up to 7 entries
	 * within radius 10 of it.
	 */
	public static void main(String args[]){
		GeocodedMap m = new GeocodedMap("/usps/zipcodes.txt.geo", false);
		System.out.println("loaded "+m.getSize()+" zips");
		
		GeoData zip75023=m.lookup("75023");
		System.out.println("75023: "+zip75023);
		
		System.out.println("nearby: ");
		List<GeoData> results=m.search(zip75023.lat, zip75023.lon, 10, 7);
		for(GeoData geo : results){
			System.out.println(geo);
		}
	}

}
