/*
 * Keeps assets and per-scope JSON configs as files under a base directory chosen by the subclass,
 * in an assets subdirectory and a config subdirectory; clean also removes a video-meta
 * subdirectory. Asset files are named by IoUtils.hash of the asset name, and config files by the
 * lowercased scope text plus .json. After disable, saveAsset and saveConfig do nothing and
 * readConfig returns null, while asset reads, deletes, hasConfigs and clean still touch the files.
 * Read failures are logged and become null rather than exceptions.
 */
package com.obrorio.android.storage;

import android.util.Log;

import com.obrorio.android.asset.AssetCache;
import com.obrorio.android.configuration.storage.ConfigScope;
import com.obrorio.android.configuration.storage.ConfigStorage;
import com.obrorio.android.helpers.Stopwatch;
import com.obrorio.android.log.Logger;
import com.obrorio.android.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileStorage implements AssetCache.AssetStorage, ConfigStorage {

    private static final String videoMetaDirName = "video-meta";
    private final Logger log = Logger.getInstance().forObject(this);
    private static final String assetsDirName = "assets";
    private static final String configDirName = "config";
    /**
     * Only ever goes from false to true; nothing here resets it.
     */
    private boolean disabled = false;

    public FileStorage() {
    }

    protected abstract String getBaseDir();

    /**
     * Deletes files directly and empties directories depth first before removing them, because a
     * directory must be empty to be deleted. A path that does not exist is a no-op: it is not a
     * file, listFiles gives null and delete just returns false. Failed deletes are ignored.
     */
    static void deleteRecursively(File file) {
        if(file != null) {
            if(file.isFile()) {
                file.delete();
            } else {
                File[] children = file.listFiles();
                if(children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }

                file.delete();
            }
        }
    }

    /**
     * Removes the three subdirectories but keeps the base directory itself.
     */
    public void clean() {
        Log.d("FileStorage", "Clean " + this);
        deleteRecursively(new File(this.getBaseDir(), videoMetaDirName));
        deleteRecursively(new File(this.getBaseDir(), assetsDirName));
        deleteRecursively(new File(this.getBaseDir(), configDirName));
    }

    public final void disable() {
        this.disabled = true;
    }

    /**
     * Creates the assets directory as a side effect, so hasAsset, readAsset and deleteAsset also
     * make it exist.
     */
    @Override
    public final File getAssetFile(String assetName) {
        getOrCreateDir(assetsDirName);
        // Asset names are mapped through IoUtils.hash, so two names mapping to the same file
        // share one asset.
        return new File(new File(this.getBaseDir(), assetsDirName), IoUtils.hash(assetName));
    }

    @Override
    public final boolean hasAsset(String assetName) {
        return this.getAssetFile(assetName).exists();
    }

    /**
     * Returns -1 when the asset file is missing.
     */
    @Override
    public final long getAssetLastModified(String assetName) {
        return this.getAssetFile(assetName).exists()?this.getAssetFile(assetName).lastModified():-1L;
    }

    /**
     * The input stream is read to its end but not closed here, so the caller owns it. Any existing
     * file content is overwritten, not appended to.
     */
    @Override
    public final void saveAsset(String assetName, InputStream input) {
        if(!this.disabled) {
            Stopwatch stopwatch = new Stopwatch(FileStorage.class, "saveAsset");

            try {
                stopwatch.start();
                File file = this.getAssetFile(assetName);
                FileOutputStream output = null;
                // set while an unexpected throwable may still leave the stream to be closed in finally
                boolean closeInFinally = false;

                // Leaving this labelled block by break means the copy failed. The success path
                // returns inside the block, so control reaches the cleanup after it only through
                // that break.
                writeFailed: {
                    try {
                        closeInFinally = true;
                        file.createNewFile();
                        output = new FileOutputStream(file, false);
                        byte[] buffer = new byte[4096];

                        while(true) {
                            int read = input.read(buffer);
                            if(read == -1) {
                                // Clearing the flag hands closing to the code after the try. If a
                                // runtime error escapes instead, the flag stays set, finally
                                // closes the stream, and the partial file is kept.
                                closeInFinally = false;
                                break;
                            }

                            output.write(buffer, 0, read);
                        }
                    } catch (IOException e) {
                        this.log.error(e);
                        closeInFinally = false;
                        break writeFailed;
                    } finally {
                        if(closeInFinally) {
                            if(output != null) {
                                try {
                                    output.close();
                                } catch (IOException e) {
                                    this.log.error(e);
                                }
                            }

                        }
                    }

                    if(output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            this.log.error(e);
                        }
                    }

                    return;
                }

                if(output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        this.log.error(e);
                    }
                }
                // A partly written file must not pass for the asset.
                file.delete();

            } finally {
                stopwatch.stop();
            }

        }
    }

    /**
     * Loads the whole file into memory in 4096-byte chunks, and returns null when the file is
     * missing or a read fails. The return inside the loop still runs the finally, so both streams
     * are closed.
     */
    @Override
    public final byte[] readAsset(String assetName) {
        File file = this.getAssetFile(assetName);
        if(!file.exists()) {
            return null;
        } else {
            ByteArrayOutputStream output = null;
            FileInputStream input = null;
            try {
                output = new ByteArrayOutputStream();
                input = new FileInputStream(file);
                byte[] buffer = new byte[4096];

                while(true) {
                    int read = input.read(buffer);
                    if(read == -1) {
                        return output.toByteArray();
                    }

                    output.write(buffer, 0, read);
                }
            } catch (IOException e) {
                this.log.error(e);
            } finally {
                if(output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }

                if(input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }

            }

            return null;
        }
    }

    @Override
    public final void deleteAsset(String assetName) {
        // The result of delete is ignored, so deleting a missing asset is a no-op.
        this.getAssetFile(assetName).delete();
    }

    public File getConfigDir() {
        return new File(this.getBaseDir(), configDirName);
    }

    /**
     * Disabled storage, a missing config directory and a missing scope file all give null; a null
     * scope throws before any file is opened.
     */
    @Override
    public final JSONObject readConfig(ConfigScope scope) throws IOException, JSONException {
        if(this.disabled) {
            return null;
        } else {
            File configDir = this.getConfigDir();
            if(!configDir.exists()) {
                return null;
            } else {
                File file = new File(configDir, scope.toString().toLowerCase() + ".json");
                if(!file.exists()) {
                    return null;
                } else {
                    BufferedInputStream input = null;

                    JSONObject result;
                    try {
                        input = new BufferedInputStream(new FileInputStream(file));
                        // The buffer is sized from the file length, and the loop keeps reading
                        // until it is full or the stream ends, because one read may return fewer
                        // bytes than asked.
                        byte[] buffer = new byte[(int)file.length()];

                        int read;
                        for(int offset = 0; offset < buffer.length; offset += read) {
                            read = input.read(buffer, offset, buffer.length - offset);
                            if(read == -1) {
                                break;
                            }
                        }

                        String text = new String(buffer, "UTF-8");
                        this.log.debug("readConfigScope " + scope);
                        result = new JSONObject(text);
                        return result;
                    } catch (Exception e) {
                        this.log.error(e);
                        result = null;
                    } finally {
                        if(input != null) {
                            try {
                                input.close();
                            } catch (Throwable ignored) {
                            }
                        }

                    }

                    return result;
                }
            }
        }
    }

    /**
     * Each call replaces the whole scope file with the given object, and a null config is written
     * as an empty object {}. Write failures are logged and then thrown to the caller.
     */
    @Override
    public final void saveConfig(ConfigScope scope, JSONObject config) throws IOException {
        if(!this.disabled) {
            File configDir = this.getConfigDir();
            if(!configDir.exists()) {
                // Only one level is created; if the base dir is missing the write below fails and
                // throws.
                configDir.mkdir();
            }

            if(config == null) {
                config = new JSONObject();
            }

            File file = new File(configDir, scope.toString().toLowerCase() + ".json");
            // createNewFile returns false when the file already exists, which is the normal case
            // for a rewrite; the PrintWriter then truncates the file.
            if(!file.createNewFile()) {
                this.log.debug("could not create file " + file + ". Keep trying");
            }

            PrintWriter writer = null;

            try {
                writer = new PrintWriter(file);
                writer.write(config.toString());
                // PrintWriter keeps write errors to itself; checkError flushes and reports them.
                if(writer.checkError()) {
                    throw new IOException("could not write " + file);
                }
                this.log.debug("saveConfigScope " + scope);
            } catch (Exception e) {
                this.log.error(e);
                throw e;
            } finally {
                if(writer != null) {
                    try {
                        writer.close();
                    } catch (Throwable ignored) {
                    }
                }

            }

        }
    }

    /**
     * Returns true as soon as any ConfigScope has its file; the disabled flag is not consulted.
     */
    @Override
    public final boolean hasConfigs() {
        File configDir = this.getConfigDir();
        if(!configDir.exists()) {
            return false;
        } else {
            ConfigScope[] scopes = ConfigScope.values();

            for(int index = 0; index < scopes.length; ++index) {
                ConfigScope scope = scopes[index];
                if((new File(configDir, scope.toString().toLowerCase() + ".json")).exists()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Creates only one level and ignores the mkdir result, so callers get the File even if
     * creation failed.
     */
    final File getOrCreateDir(String name) {
        File dir = new File(this.getBaseDir(), name);
        if(!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

}
