/*
 * Stores a byte array as an asset by wrapping it in a stream for StoreStreamTask.
 */
package com.obrorio.android.asset;

import java.io.ByteArrayInputStream;

final class StoreBytesTask extends StoreStreamTask {

    StoreBytesTask(AssetCache owner, String assetName, byte[] data) {
        super(owner, assetName, new ByteArrayInputStream(data));
    }
}
