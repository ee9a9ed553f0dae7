/*
 * Holds what is needed to read assets and report results: an executor, a result listener, a name,
 * a directory and a byte array chosen by the running Android SDK level. openAssetStream opens an
 * asset through its file descriptor and returns null when the asset cannot be opened that way.
 * postResult hands a code and a result to the executor wrapped in a DeferredDispatch, so the
 * reporting runs on that executor.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetStore {
    public final Executor executor;
    public final ResultCallback listener;
    public final String name;
    public final byte[] signature;
    public final File directory;
    public byte[] pendingBytes;
    public boolean closed = false;
    public AssetLoader[] loaders;

    public AssetStore(AssetManager assetManager, Executor executor, ResultCallback listener, String name, File directory) {
        this.executor = executor;
        this.listener = listener;
        this.name = name;
        this.directory = directory;
        byte[] version = null;
        // 31 and up, 26, 27, and 28 to 30 each get their own constant; any level below 26 leaves
        // signature null.
        if (Build.VERSION.SDK_INT >= 31) {
            version = CommonUtils.VERSION_FOR_API_31;
        } else {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk == 26) {
                version = CommonUtils.VERSION_FOR_API_26;
            } else if (sdk == 27) {
                version = CommonUtils.VERSION_FOR_API_27;
            } else if (sdk == 28 || sdk == 29 || sdk == 30) {
                version = CommonUtils.VERSION_FOR_API_28;
            }
        }
        this.signature = version;
    }

    public final FileInputStream openAssetStream(AssetManager assetManager, String fileName) throws IOException {
        try {
            // openFd works only for assets stored uncompressed, which is why a
            // FileNotFoundException mentioning compression triggers onCancel below.
            return assetManager.openFd(fileName).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                this.listener.onCancel();
            }
            return null;
        }
    }

    public final void postResult(int code, Serializable result) {
        this.executor.execute(new DeferredDispatch(this, code, result, 1));
    }
}
