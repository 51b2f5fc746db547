// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * How the platform's Matrix overlay (community and announcement rooms) reaches the homeserver.
 * The homeserver stand-in installs its own with {@link Server#setMatrixBridge}; until then
 * {@link Local} only hands out room ids. Called under the server lock.
 */
public interface MatrixBridge {
    /** Creates a room on the homeserver, joined by its creator; returns the room id ("!x:server"). */
    String createRoom(String name, String topic, String alias, boolean encrypted, String creatorMatrixId);

    /** Invites a Matrix user to a room. */
    void invite(String roomId, String matrixUserId);

    /** Removes the room (everyone leaves). */
    void deleteRoom(String roomId);

    /** Room ids only: no homeserver behind them. */
    final class Local implements MatrixBridge {
        private final AtomicInteger next = new AtomicInteger(1);

        @Override
        public String createRoom(String name, String topic, String alias, boolean encrypted, String creatorMatrixId) {
            return "!room" + next.getAndIncrement() + ":127.0.0.1";
        }

        @Override
        public void invite(String roomId, String matrixUserId) {
        }

        @Override
        public void deleteRoom(String roomId) {
        }
    }
}
