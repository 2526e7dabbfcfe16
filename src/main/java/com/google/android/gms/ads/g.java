/*
 * Holds a single public, mutable field of type y, initially null.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.internal.client.y;
import com.google.android.gms.b.tb;

@tb
public final class g
{
    public y a;
    
    public g() {
        super();
    }
}
