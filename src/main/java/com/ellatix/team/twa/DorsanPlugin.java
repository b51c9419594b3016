/*
 * Connects the page to native code. MainActivity fills the static share buffer and announces it
 * with a "share" event. The page then takes the whole share in one readShare call, which empties
 * the buffer and deletes the copies. pair writes the device id and origin to the "dorsan"
 * preferences and restarts NotificationService. callOver passes a call's end to that service. The
 * three lists are shared with MainActivity and must stay index-aligned, and readShare is the only
 * method here that empties them.
 */
package com.ellatix.team.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the page and the native side meet: the page reads what was shared to the app, pairs the
 * device for native notifications and ends a call's ring.
 */
@CapacitorPlugin(name = "Dorsan")
public class DorsanPlugin extends Plugin {
    /** Filled by MainActivity on a share (index i matches across the lists); emptied once read. */
    static String sharedText;
    /**
     * Copies of the shared streams in app storage; readShare deletes each file once it has been
     * read, or once the read has failed.
     */
    static final List<File> sharedFiles = new ArrayList<>();
    static final List<String> sharedNames = new ArrayList<>();
    static final List<String> sharedTypes = new ArrayList<>();

    // Start the notification service when a device id is paired.
    @Override
    public void load() { NotificationService.start(getContext()); }

    /** Tells a running page that a share arrived; the page then calls readShare. */
    void announceShare() { notifyListeners("share", new JSObject()); }

    /** The shared text and files (name, type, base64 data); the buffer and its copies are gone after. */
    @PluginMethod
    public void readShare(PluginCall call) {
        JSONArray files = new JSONArray();
        try {
            for (int i = 0; i < sharedFiles.size(); i++) {
                File f = sharedFiles.get(i);
                // readFully must fill all f.length() bytes; a file that has become shorter throws
                // EOFException, an IOException, and the whole call is rejected.
                byte[] data = new byte[(int) f.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(f))) { in.readFully(data); }
                // sharedNames.get(i) and sharedTypes.get(i) describe sharedFiles.get(i), so the
                // JSON array keeps the order in which the files were shared.
                files.put(new JSObject().put("name", sharedNames.get(i)).put("type", sharedTypes.get(i))
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
            }
            // A null sharedText makes JSONObject.put drop the key, so a call with nothing buffered
            // answers with no "text" and an empty "files" array.
            call.resolve(new JSObject().put("text", sharedText).put("files", files));
        } catch (IOException e) {
            call.reject(e.toString());
        } finally {
            // finally also runs after a rejection, so a failed read still discards the share and
            // the page cannot read it again.
            sharedText = null;
            //noinspection ResultOfMethodCallIgnored
            for (File f : sharedFiles) f.delete();
            sharedFiles.clear();
            sharedNames.clear();
            sharedTypes.clear();
        }
    }

    /** Stores the page's device id and origin and starts the service; without a device id, unpairs. */
    @PluginMethod
    public void pair(PluginCall call) {
        String deviceId = call.getString("deviceId");
        SharedPreferences.Editor e = getContext().getSharedPreferences("dorsan", Context.MODE_PRIVATE).edit();
        // getString gives null for a missing or null option, and either case unpairs; only the id
        // is removed, and the stored origin stays.
        if (deviceId == null) e.remove("deviceId");
        else e.putString("deviceId", deviceId).putString("origin", call.getString("origin"));
        e.apply();
        // Comes after apply, which updates the in-memory preferences at once, so whatever start
        // reads already sees the new id.
        NotificationService.start(getContext());
        call.resolve();
    }

    /** The call ended or was declined in the page: stop the ring and the call notification. */
    @PluginMethod
    public void callOver(PluginCall call) {
        // A missing channelId arrives here as null and is passed on unchanged.
        NotificationService.callOver(getContext(), call.getString("channelId"));
        call.resolve();
    }
}
