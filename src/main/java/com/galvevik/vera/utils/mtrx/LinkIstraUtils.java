/*
 * Parses Matrix user IDs shaped like @prefix_user_Vn:domain down to the bare user part.
 * isInternalIstraMember compares the prefix with the one MtrxControl holds, and
 * convertToIstraUserId turns accepted IDs into "IUser-" plus the user part.
 */
package com.galvevik.vera.utils.mtrx;

import android.text.TextUtils;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.Logger;

/**
 * Convert matrix user ID to istra user ID
 */
public class LinkIstraUtils {

    // syntax: @" + key_prefix + "_"+ userId + "_" + vExtension + ":" +server_domain"
    private static String ISTRA_USER = "IstraAS";

    /**
     * True only when the extracted user part is exactly IstraAS; the contains check skips parsing
     * for IDs that cannot match.
     */
    public static boolean isServerIstraMember(String serverIstraUserId) {
        if (TextUtils.isEmpty(serverIstraUserId) || !serverIstraUserId.contains(ISTRA_USER)) {
            return false;
        }

        String user = extractUserUserID(serverIstraUserId);
        return ISTRA_USER.equals(user);
    }

    public static boolean isInternalIstraMember(String matrixID) {
        if (TextUtils.isEmpty(matrixID)) {
            return false;
        }
        // syntax: @" + key_prefix + "_"+ userId + "_" + vExtension + ":" +server_domain"
        String[] id = matrixID.split("_");
        // split drops trailing empty strings, so an ID made only of underscores yields an empty
        // array.
        if (id.length == 0) {
            return false;
        }
        // ex: @prefix_user_V2:matrix.example
        String key = id[0].replace("@", "");

        String keyMatrix = MtrxControl.getInstance().getKeyIstraprefix();
        return keyMatrix.equals(key);
    }

    public static String convertToIstraUserId(String matrixUserId) {

        if (!isInternalIstraMember(matrixUserId)) {
            Logger.d("not recognized as internal member. ");
            return null;
        }

        return "IUser-" + extractUserUserID(matrixUserId);
    }

    /**
     * matrixUserID -> userID
     *
     * @param senderID matrixUserID
     * @return userID
     */
    private static final String extractUserUserID(String senderID) {
        if (TextUtils.isEmpty(senderID)) {
            Logger.w("Unexpected. matrix senderID is null. Cannot covert to Istra ID.");
            return null;
        }

        // Removes everything up to the last '@' and from the first ':' on, e.g.
        // @prefix_user_V2:matrix.example becomes prefix_user_V2, then prefix_user once _V and its
        // tail go.
        String UserID = senderID.replaceAll ( ".*\\@|\\:.*", "" );
        if (!TextUtils.isEmpty (UserID)) {
            UserID = UserID.replaceAll ( "\\_V.*", "" );
        } else {
            // nothing left after stripping: fall back to the full sender ID
            UserID = senderID;
        }

        // Keeps only the text after the last underscore, so prefix_user becomes user and the
        // result is IUser-user.
        if (!TextUtils.isEmpty (UserID) && UserID.contains ("_")) {
            UserID = UserID.replaceAll ( ".*_", "" );
        }
        return UserID;
    }

}
