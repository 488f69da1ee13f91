/*
 * Shows the agreement dialog when created; only after the player accepts does it initialise the
 * SDK and start login. It keeps the logged-in SDK user id in userId, where the example run polls
 * for it.
 */
package com.dalvarex.gp.example;

import android.app.Activity;
import android.os.Bundle;

import com.dalvarex.gp.UgameSDK;
import com.dalvarex.gp.listener.OnLoginListener;
import com.zalnevex.hyrbird.game.YybLoginDialog;

/**
 * A game's start screen: the user agreement first, then the SDK's initialisation and login.
 */
public class GameActivity extends Activity {

    /**
     * Stays null until onLoginSuccessful runs; a failed login leaves it null and only prints the
     * message.
     */
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new YybLoginDialog(this, new YybLoginDialog.LoginListener() {
            @Override
            public void onSuccess() {
                // Initialisation is called before login, and both happen only inside the
                // agreement's onSuccess.
                UgameSDK.sdkInitialize(GameActivity.this);
                UgameSDK.getInstance().login(GameActivity.this, new OnLoginListener() {
                    @Override
                    public void onLoginSuccessful(String sdkUid) {
                        userId = sdkUid;
                        System.out.println("game: logged in, user id " + sdkUid);
                    }

                    @Override
                    public void onLoginFailed(String msg) {
                        System.out.println("game: login failed, " + msg);
                    }
                });
            }
        }).show();
    }
}
