package com.google.android.gms.ads;

import com.google.android.gms.ads.internal.client.e;

/**
 * A class to send a request to load an ad.
 */
public final class c_2
{
    public static final String a = e.a;
    public final e b;

    /**
     * Copies the builder's settings into a new request; the byte argument of the public
     * constructor is ignored.
     */
    private c_2(final a_2 builder) {
        super();
        this.b = new e(builder.a);
    }

    public c_2(final a_2 builder, final byte b) {
        this(builder);
    }
    
    /**
     * A builder to create {@code c_2} objects.
     */
    public static final class a_2
    {
        public final e.a_2 a;

        public a_2() {
            super();
            this.a = new e.a_2();
            // Every new builder is seeded with the shared value a before other settings.
            this.a.a(c_2.a);
        }

    }
}
