// Stand-in for the commercial PDF viewer SDK's global set-up (com.radaee.pdf.Global), which no
// registry serves. Only the members GlobalState calls. The SDK's licence check stays in force:
// this stand-in knows no valid key and refuses every one it is given.
package com.radaee.pdf;

import android.content.Context;

public class Global {

    public static boolean debug_mode = false;
    public static String mCompany;
    public static String mEmail;
    public static String mKey;

    /**
     * Checks the licence (company, email, key) and sets the SDK up. Returns whether the licence was
     * accepted: the stand-in accepts none, so this is always false.
     */
    public static boolean Init(Context context) {
        return false;
    }
}
