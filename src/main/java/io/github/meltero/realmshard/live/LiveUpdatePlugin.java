package io.github.meltero.realmshard.live;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web code's access to live updates: each method is one public call of {@link LiveStore} or
 * of its {@link ShellUpdater}. Events: "staged" (a check staged a bundle) and "shell" (every
 * change of the shell update).
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

    private LiveStore store;

    @Override
    public void load() {
        store = LiveStore.get(getContext());
        if (store.shellUpdater != null) {
            store.shellUpdater.setListener(status -> notifyListeners("shell", js(status)));
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(js(store.status()));
    }

    @PluginMethod
    public void check(PluginCall call) {
        store.check(listener(call), System.currentTimeMillis());
    }

    @PluginMethod
    public void approve(PluginCall call) {
        store.approve(call.getString("digest"), listener(call), System.currentTimeMillis());
    }

    @PluginMethod
    public void ready(PluginCall call) {
        store.ready();
        status(call);
    }

    @PluginMethod
    public void rollbackNow(PluginCall call) {
        store.rollbackNow();
        status(call);
    }

    @PluginMethod
    public void activatePending(PluginCall call) {
        store.activatePending();
        status(call);
    }

    @PluginMethod
    public void shellStatus(PluginCall call) {
        if (store.shellUpdater == null) {
            call.reject("shell update unavailable");
            return;
        }
        call.resolve(js(store.shellUpdater.status()));
    }

    @PluginMethod
    public void shellInstall(PluginCall call) {
        File apk = store.shellUpdater == null ? null : store.shellUpdater.installable();
        if (apk == null) {
            call.reject("no APK downloaded");
            return;
        }
        getActivity().startActivity(ShellInstall.installIntent(getContext(), apk));
        call.resolve();
    }

    private LiveStore.Listener listener(PluginCall call) {
        return new LiveStore.Listener() {
            @Override
            public void resolved(JSONObject status) {
                call.resolve(js(status));
            }

            @Override
            public void staged(JSONObject status) {
                notifyListeners("staged", js(status));
            }
        };
    }

    private static JSObject js(JSONObject json) {
        try {
            return JSObject.fromJSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
