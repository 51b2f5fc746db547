// Stand-in for org.matrix.androidsdk.crypto.data.ImportRoomKeysResult (Matrix Android SDK, not
// served here): how many room keys an import (or a backup restore) read and how many were new.
package org.matrix.androidsdk.crypto.data;

public class ImportRoomKeysResult {
    public final int totalNumberOfKeys;
    public final int successfullyNumberOfImportedKeys;

    public ImportRoomKeysResult(int total, int imported) {
        this.totalNumberOfKeys = total;
        this.successfullyNumberOfImportedKeys = imported;
    }

    @Override
    public String toString() {
        return "ImportRoomKeysResult{" + successfullyNumberOfImportedKeys + " of " + totalNumberOfKeys + " imported}";
    }
}
