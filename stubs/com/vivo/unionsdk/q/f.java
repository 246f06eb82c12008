/*
 * Stand-in for the vivo union SDK's shortcut converter: a shortcut's link becomes the intent it
 * opens.
 */
package com.vivo.unionsdk.q;

import android.content.Intent;
import android.net.Uri;

public class f {
    public Intent OooO00o(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
