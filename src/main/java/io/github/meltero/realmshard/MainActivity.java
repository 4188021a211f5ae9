package io.github.meltero.realmshard;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import io.github.meltero.realmshard.live.LiveStore;
import io.github.meltero.realmshard.live.LiveUpdatePlugin;
import io.github.meltero.realmshard.live.LiveWebViewClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The live bundle is chosen before Capacitor starts.
        LiveStore.prepareLaunch(this);
        registerPlugin(LiveUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        if (bridge != null) bridge.setWebViewClient(new LiveWebViewClient(bridge, LiveStore.get(this)));
    }
}
