package net.almevan.frp.config.configuration;

import java.util.ArrayList;

/**
 * The multicast settings: the pause between two announcements, the time-to-live of the packets
 * and the groups they are sent to and received on.
 */
public class Multicast implements java.io.Serializable {

    /**
     * The pause between two announcements, in milliseconds
     */
    private long _delay;

    /**
     * The time-to-live of the multicast packets
     */
    private int _TTL;

    /**
     * The multicast groups
     */
    private ArrayList _groupList;

    public Multicast() {
        super();
        _groupList = new ArrayList();
    } // -- net.almevan.frp.config.configuration.Multicast()

    public void addGroup(final Group vGroup) throws IndexOutOfBoundsException {
        _groupList.add(vGroup);
    } // -- void addGroup(Group)

    /**
     * Returns the value of field 'delay'.
     * 
     * @return the value of field 'delay'.
     */
    public long getDelay() {
        return this._delay;
    } // -- long getDelay()

    /**
     * Method getGroup.
     * 
     * @param index
     * @return Group
     */
    public Group getGroup(final int index) throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _groupList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Group) _groupList.get(index);
    } // -- Group getGroup(int)

    /**
     * Method getGroup.
     * 
     * @return Group
     */
    public Group[] getGroup() {
        //-- copy array
        int size = _groupList.size();
        Group[] mArray = new Group[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Group) _groupList.get(index);
        }
        return mArray;
    } // -- Group[] getGroup()

    /**
     * Method getGroupCount.
     * 
     * @return int
     */
    public int getGroupCount() {
        return _groupList.size();
    } // -- int getGroupCount()

    /**
     * Returns the value of field 'TTL'.
     * 
     * @return the value of field 'TTL'.
     */
    public int getTTL() {
        return this._TTL;
    } // -- int getTTL()

    /**
     * Sets the value of field 'delay'.
     * 
     * @param delay
     *        the value of field 'delay'.
     */
    public void setDelay(final long delay) {
        this._delay = delay;
    } // -- void setDelay(long)

    /**
     * Sets the value of field 'TTL'.
     * 
     * @param TTL
     *        the value of field 'TTL'.
     */
    public void setTTL(final int TTL) {
        this._TTL = TTL;
    } // -- void setTTL(int)

} // -- net/almevan/frp/config/configuration/Multicast.java
