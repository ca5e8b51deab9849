/*
 * Buffers received audio packets in a map sorted by sequence number and stamps each with its
 * arrival time in milliseconds, so a reader can take them out strictly in order. Every method is
 * synchronized on the instance, which lets one thread add packets while another drains them.
 */
package com.melnero.audio.stream.receive;

import com.melnero.audio.stream.udp.AudioPacket;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A holding tank for received UDP packets, ordered by sequence number, so they
 * can be reassembled. 
 */
public class PacketLimbo {
	public class AudioPacketWithTimeStamp {
		AudioPacket ap;
		long ts;
		AudioPacketWithTimeStamp (AudioPacket ap) {
			this.ap = ap;
			ts = System.currentTimeMillis();
		}
	}
	
	private final TreeMap<Long, AudioPacketWithTimeStamp> seq2Packet = 
			new TreeMap<Long, AudioPacketWithTimeStamp>();
	
	/**
	 * Null packets and repeated sequence numbers are dropped, so the first copy and its timestamp
	 * are the ones kept.
	 */
	public synchronized void add(AudioPacket ap) {
		if (ap == null) return;
		if (seq2Packet.containsKey(ap.getSequence())) return;
		seq2Packet.put(ap.getSequence(), new AudioPacketWithTimeStamp(ap));
	}
	
	public synchronized boolean isEmpty () {
		return seq2Packet.isEmpty();
	}
	
	public synchronized int size() {
		return seq2Packet.size();
	}
	
	public synchronized boolean contains (Long seq) {
		if (seq == null) return false;
		return seq2Packet.containsKey(seq);
	}
	
	public synchronized AudioPacket getFirst () {
		if (seq2Packet.isEmpty()) return null;
		return seq2Packet.firstEntry().getValue().ap;
	}
	
	public synchronized Long getFirstTimestamp () {
		if (seq2Packet.isEmpty()) return null;
		return seq2Packet.firstEntry().getValue().ts;
	}
	
	/**
	 * Removes a packet only when the lowest held sequence equals the expected one; for example,
	 * holding 5 and 7, expecting 5 returns and removes 5, while expecting 6 returns null and keeps
	 * both.
	 */
	public synchronized AudioPacketWithTimeStamp removeFirstIfRightSequence (Long expectedSequence) {
		AudioPacketWithTimeStamp ap = null;
		if (!seq2Packet.isEmpty()) {
			if (expectedSequence!=null) {
				Long firstSeq = seq2Packet.firstKey();
				if (expectedSequence.equals(firstSeq)) {
					ap = seq2Packet.remove(firstSeq);
				}
			}
		}
		return ap;
	}
	
	public synchronized int getSumBytesPayload() {
		int sum = 0;
		for (AudioPacketWithTimeStamp apt : seq2Packet.values()) {
			sum += apt.ap.getPayloadLength();
		}
		return sum;
	}
	
	/**
	 * Returns a copy, so callers can iterate over it without holding the lock.
	 */
	public synchronized Set<Long> getKeys() {
		TreeSet<Long> keys = new TreeSet<Long>();
		keys.addAll(seq2Packet.keySet());				
		return keys;
	}
	
}
