// Stand-in for org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo (Matrix Android SDK,
// not served here): the "file" of an encrypted media message. The stand-in sends media in the
// clear, so it only reads the URL when another client sets one.
package org.matrix.androidsdk.crypto.model.crypto;

import java.io.Serializable;

public class EncryptedFileInfo implements Serializable {
    public String url;
    public String mimetype;
}
