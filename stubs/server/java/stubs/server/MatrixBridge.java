// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

/**
 * How the platform's Matrix overlay (community and announcement rooms) reaches the homeserver.
 * The homeserver stand-in installs itself with {@link Server#setMatrixBridge}. Called under the
 * server lock.
 */
public interface MatrixBridge {
    /** Creates a room on the homeserver, joined by its creator; returns the room id ("!x:server"). */
    String createRoom(String name, String topic, String alias, boolean encrypted, String creatorMatrixId);

    /** Invites a Matrix user to a room. */
    void invite(String roomId, String matrixUserId);

    /** Removes the room (everyone leaves). */
    void deleteRoom(String roomId);
}
