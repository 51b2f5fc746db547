package com.galvevik.vera.core.models;

/**
 * Interface for an history item use for History Management
 */
public interface HistoryItemInterface {

    /**
     * Identifier of the item
     *
     * @return the Id.
     */
    String getIdentifier();

    /**
     * Read status
     *
     * @return true if the item has been read else false.
     */
    boolean getRead();

    /**
     * Timestamp of the item
     *
     * @return the timestamp.
     */
    String getTimeStamp();
}
