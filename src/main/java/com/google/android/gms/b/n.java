package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Subclass of m that, when allowed by the adsEnabled flag, adds the id and flag read from the
 * shared background client (or d(context) otherwise) as numbered fields.
 */
public class n extends m
{
    private boolean h;

    /**
     * Set to true when connecting the client throws GooglePlayServicesNotAvailableException; from then on
     * every instance takes the d(context) path in b(Context).
     */
    private static boolean g;
    private static com.google.android.gms.ads.identifier.AdvertisingIdClient e = null;
    /**
     * Counted down once by the background runnable, whether the connect succeeded or failed, so
     * waiters in e() are released either way.
     */
    private static CountDownLatch f = new CountDownLatch(1);

    protected n(Context context, q config, r writer, boolean adsEnabled)
    {
        super(context, config, writer);

        this.h = adsEnabled;
    }

    public static n a(String url, Context context, boolean adsEnabled)
    {
        i config = new i();
        a(url, context, config);

        if(adsEnabled) {
            synchronized(n.class) {
                // Connect the client in the background, only once
                if(e == null) new Thread(new b(context)).start();
            }
        }

        return new n(context, config, new t(239), adsEnabled);
    }

    @Override
    protected void b(Context context)
    {
        super.b(context);

        try {
            // Also taken when this instance was built with adsEnabled false.
            if(g || !h) {
                a(24, d(context));
                return;
            }

            a info = e();
            String id = info.a();
            // A null id writes none of fields 28, 26 or 24.
            if(id != null) {
                a(28, info.b() ? 1L : 0L);
                a(26, 5L);
                a(24, id);
            }
        } catch(IOException | m.a e) {
            // ignore
        }
    }

    a e()
            throws IOException
    {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info;
        // Wait a short time for the background connection, outside the lock that it takes to
        // keep its client
        try {
            // A timeout or interrupt yields a null id rather than blocking b(Context) for
            // longer than two seconds.
            if (!f.await(2L, TimeUnit.SECONDS)) return new a(null, false);
        } catch (InterruptedException e) {
            return new a(null, false);
        }

        synchronized(n.class) {
            if (e == null) return new a(null, false);

            info = e.getInfo();
        }

        // The inherited a(String) runs outside the lock, so other threads are not held while it
        // runs.
        String id = a(info.getId());

        return new a(id, info.isLimitAdTrackingEnabled());
    }

    private static final class b implements Runnable
    {
        private Context a;

        public b(Context context)
        {
            a = context.getApplicationContext();
            if(a == null) a = context;
        }

        @Override
        public void run()
        {
            try {
                com.google.android.gms.ads.identifier.AdvertisingIdClient client = new com.google.android.gms.ads.identifier.AdvertisingIdClient(a);
                client.start();
                synchronized(n.class) {
                    // Only the first client to finish is kept; a later one is handed to b()
                    // instead.
                    if(e == null) e = client;
                    else client.finish();
                }
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                g = true;
            } catch (IOException e) {
                // ignore
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                // ignore
            }
            // Reached after each caught failure too.
            f.countDown();
        }
    }

    class a
    {
        private String b;
        private boolean c;

        public a(String id, boolean limitedTracking)
        {
            this.b = id;
            this.c = limitedTracking;
        }

        public String a()
        {
            return b;
        }

        public boolean b()
        {
            return c;
        }
    }
}
