package com.google.android.gms.ads;

import com.google.android.gms.ads.internal.client.e;

/**
 * A class to send a request to load an ad.
 */
public final class AdRequest
{
    /**
     * Every Builder adds this shared value first, and the test finds it in the loaded request's
     * i.a.
     */
    public static final String a = e.a;
    public final e b;

    /**
     * Copies the builder's settings into a new request; the byte argument of the public
     * constructor is ignored.
     */
    private AdRequest(final Builder builder) {
        super();
        // Each request builds a new e from the builder's a_2.
        this.b = new e(builder.a);
    }

    public AdRequest(final Builder builder, final byte b) {
        this(builder);
    }
    
    /**
     * A builder to create {@code AdRequest} objects.
     */
    public static final class Builder
    {
        public final e.a_2 a;

        public Builder() {
            super();
            this.a = new e.a_2();
            // Every new builder is seeded with the shared value a before other settings.
            this.a.a(AdRequest.a);
        }

    }
}
