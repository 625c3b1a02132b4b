package com.obterex.mc;

import android.os.Bundle;

import com.lorlabex.tools.KGTools;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity base: the SDK's modules hook into its lifecycle. The launcher activity
 * extends it.
 */
public class KGLifecycleUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK's windows and lookups work on this activity.
        KGTools.init(this);
    }
}
