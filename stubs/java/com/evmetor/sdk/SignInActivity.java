// Stand-in for the evmetor SDK's sign-in screen. Sign-in services are not rebuilt here: this screen
// answers the SDK's sign-in request (Evmetor.SIGN_IN_ACTION) with OK at once, so the app's export
// runs on to the SDK stand-in, which keeps what it is sent.
package com.evmetor.sdk;

import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
