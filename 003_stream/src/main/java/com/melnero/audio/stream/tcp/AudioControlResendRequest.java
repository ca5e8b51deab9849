/*
 * RESEND_REQ control naming an int id and a sorted list of long sequence numbers, held in the
 * message as id:seq:seq, for example 3:5:9. The parsing constructor splits the message and sorts
 * the numbers. The two public constructors build the text from the id and one or many sequences.
 * All three mark it async, and equals and hashCode add the id and the list to the superclass
 * comparison.
 */
package com.melnero.audio.stream.tcp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AudioControlResendRequest extends AudioControlMsgBase {

    private Integer sid;
    private List<Long> sequences;

    // called via Factory.fromBuffer
    AudioControlResendRequest(String msg) {
        super(TYPE.RESEND_REQ);
        setMessage(msg);
        setAsync(true);

        // A null message leaves sid and sequences null, which hashCode and equals both handle.
        if (message != null) {
            String[] elems = message.split(":");
            // A non-numeric part throws NumberFormatException; a message holding only an id gives
            // an empty list.
            sid = Integer.parseInt(elems[0]);
            int n = elems.length-1;
            sequences = new ArrayList<>(n);
            for (int i = 1; i < elems.length; i++) {
                sequences.add(Long.parseLong(elems[i]));
            }
            // Sorting gives getSequences ascending order whatever order the message used, e.g.
            // 3:9:5 yields [5, 9].
            Collections.sort(sequences);
        }
    }

    public AudioControlResendRequest(int sid, long sequence) {
        super(TYPE.RESEND_REQ);
        setMessage(String.format("%d:%d", sid, sequence));
        setAsync(true);
        this.sid = sid;
        sequences = new ArrayList<>(1);
        sequences.add(sequence);
    }

    public AudioControlResendRequest(int sid, Collection<Long> sequenceColl) {
        super(TYPE.RESEND_REQ);
        setAsync(true);

        this.sid = sid;
        // Copies the collection, so later changes to the caller's collection leave this request
        // unchanged; duplicate values are kept.
        sequences = new ArrayList<>(sequenceColl);
        Collections.sort(sequences);

        StringBuilder sb = new StringBuilder();
        sb.append(sid);
        // The message lists the sorted values, so {9, 5} with sid 3 becomes 3:5:9.
        for (Long seq : sequences) {
            sb.append(":" + seq);
        }
        setMessage(sb.toString());
    }

    public Integer getSid() {
        return sid;
    }

    public List<Long> getSequences() {
        // Returns the internal list itself, so changes made by the caller also change this
        // object's state.
        return sequences;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((sequences == null) ? 0 : sequences.hashCode());
        result = prime * result + ((sid == null) ? 0 : sid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AudioControlResendRequest other = (AudioControlResendRequest) obj;
        if (sequences == null) {
            if (other.sequences != null)
                return false;
        } else if (!sequences.equals(other.sequences))
            return false;
        if (sid == null) {
            if (other.sid != null)
                return false;
        } else if (!sid.equals(other.sid))
            return false;
        return true;
    }

}
