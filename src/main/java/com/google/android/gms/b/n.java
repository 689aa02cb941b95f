/*
 * Supplies an advertising id and its limit-ad-tracking flag to the inherited b(Context) step when
 * ads are enabled. The factory a(...) starts a background ClientConnector whenever no client is
 * kept yet; the connector connects an AdvertisingIdClient, keeps it in the shared idClient under
 * the class lock, and counts down connectFinished. Later, b(Context) calls e(), which waits up to
 * two seconds on that latch and reads the id and flag from the kept client. When Play services are
 * unavailable or ads are off, b passes d(context) instead.
 */
package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class n extends m
{
    private boolean adsEnabled;

    /**
     * Set to true when connecting the client throws GooglePlayServicesNotAvailableException; from then on
     * every instance takes the d(context) path in b(Context).
     */
    private static boolean servicesUnavailable;
    /**
     * Shared by all instances, set by the first connector to finish, and read under the n.class
     * lock.
     */
    private static com.google.android.gms.ads.identifier.AdvertisingIdClient idClient = null;
    /**
     * Each connector counts this down when it ends, whether or not it succeeded; once it reaches
     * zero, every later await returns at once.
     */
    private static CountDownLatch connectFinished = new CountDownLatch(1);

    protected n(Context context, q config, r writer, boolean adsEnabled)
    {
        super(context, config, writer);

        this.adsEnabled = adsEnabled;
    }

    /**
     * Prepares config with the static a(url, context, config) before the instance is built, and
     * uses a t with a 239-byte buffer as the writer.
     */
    public static n a(String url, Context context, boolean adsEnabled)
    {
        i config = new i();
        a(url, context, config);

        if(adsEnabled) {
            // A connector started earlier may still be connecting, so several can run at once;
            // ClientConnector keeps only the first.
            synchronized(n.class) {
                // Connect the client in the background, only once
                if(idClient == null) new Thread(new ClientConnector(context)).start();
            }
        }

        return new n(context, config, new t(239), adsEnabled);
    }

    @Override
    protected void b(Context context)
    {
        super.b(context);

        try {
            if(servicesUnavailable || !adsEnabled) {
                a(24, d(context));
                return;
            }

            a info = e();
            String id = info.a();
            // A null id, as after a timeout or when no client was kept, passes nothing.
            if(id != null) {
                // The limit-ad-tracking flag is passed as 1 or 0.
                a(28, info.b() ? 1L : 0L);
                a(26, 5L);
                a(24, id);
            }
        } catch(IOException | m.a e) {
            // ignore
        }
    }

    /**
     * Returns the id and flag, or an a with a null id when the connection does not finish within
     * two seconds, the wait is interrupted, or no client was kept.
     */
    a e()
            throws IOException
    {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info;
        // Wait a short time for the background connection, outside the lock that it takes to
        // keep its client
        try {
            if (!connectFinished.await(2L, TimeUnit.SECONDS)) return new a(null, false);
        } catch (InterruptedException e) {
            return new a(null, false);
        }

        synchronized(n.class) {
            if (idClient == null) return new a(null, false);

            info = idClient.getInfo();
        }

        // The raw id is passed through the inherited a(String) before it is returned.
        String id = a(info.getId());

        return new a(id, info.isLimitAdTrackingEnabled());
    }

    /**
     * Connects one AdvertisingIdClient on a background thread, using the application context when
     * one exists.
     */
    private static final class ClientConnector implements Runnable
    {
        private Context appContext;

        public ClientConnector(Context context)
        {
            appContext = context.getApplicationContext();
            if(appContext == null) appContext = context;
        }

        @Override
        public void run()
        {
            try {
                com.google.android.gms.ads.identifier.AdvertisingIdClient client = new com.google.android.gms.ads.identifier.AdvertisingIdClient(appContext);
                client.start();
                synchronized(n.class) {
                    // Only the first client to finish is kept; a later one is finished.
                    if(idClient == null) idClient = client;
                    else client.finish();
                }
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                servicesUnavailable = true;
            } catch (IOException e) {
                // ignore
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                // ignore
            }
            // Reached after success and after each caught exception, so a waiting e() is released
            // even when connecting failed.
            connectFinished.countDown();
        }
    }

    /**
     * Pairs the id with the limit-ad-tracking flag read from the client.
     */
    class a
    {
        private String id;
        private boolean limitedTracking;

        public a(String id, boolean limitedTracking)
        {
            this.id = id;
            this.limitedTracking = limitedTracking;
        }

        public String a()
        {
            return id;
        }

        public boolean b()
        {
            return limitedTracking;
        }
    }
}
