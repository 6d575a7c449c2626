/*
 * Value type that pairs a format GUID with a numeric property id. Neither field changes after
 * construction, and equals and hashCode both use the pair, so keys can serve as map or set
 * entries.
 */
package jmtp;

import be.derycke.pieter.com.Guid;

/**
 *
 * PropertyKey
 */
class PropertyKey {

    private Guid fmtid;
    private long pid;

    public PropertyKey(Guid fmtid, long pid) {
        this.fmtid = fmtid;
        this.pid = pid;
    }

    public Guid getFmtid() {
        return fmtid;
    }

    public long getPid() {
        return pid;
    }

    @Override
    public String toString() {
        return fmtid.toString() + ", " + pid;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PropertyKey) {
            PropertyKey other = (PropertyKey) o;
            // Both the GUID and the id must match. An argument that is not a PropertyKey, null
            // included, fails the instanceof check and gives false.
            if (other.fmtid.equals(fmtid) && pid == other.pid) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + (this.fmtid != null ? this.fmtid.hashCode() : 0);
        // Folds the 64-bit pid into an int by XORing its high and low halves, so a pid of 5 adds
        // 5. The result is 41 * (41 * 5 + guidHash) + 5.
        hash = 41 * hash + (int) (this.pid ^ (this.pid >>> 32));
        return hash;
    }
}
