package com.obterex.mc;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity base: the SDK's modules hook into its lifecycle. The launcher activity
 * extends it.
 */
public class KGLifecycleUnityPlayerActivity extends UnityPlayerActivity {
}
