package com.obterex.mc;

import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.tools.KGTools;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The social helper takes the results of its platform's login, request and share screens.
        ObterexFacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
