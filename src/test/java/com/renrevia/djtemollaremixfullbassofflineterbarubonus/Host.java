package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Does Android's part for the tests: runs the services the app starts and its main looper. */
final class Host {
    static final String PKG = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.";
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;
    private static Application application;

    private Host() {
    }

    /**
     * Each test has its own application; LocalBroadcastManager's static instance is dropped with
     * the last one, or the receivers of earlier tests would hear this test's broadcasts.
     */
    static Application app() {
        if (RuntimeEnvironment.getApplication() != application) {
            application = RuntimeEnvironment.getApplication();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return application;
    }

    /** Creates a service once, as Android does, and keeps it for the intents started later. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Application app = app();
        Service service = services.get(type.getName());
        if (service == null || service.getApplication() != app) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** AudioCacheService created and handed to whoever binds it. */
    static AudioCacheService bindableCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    static void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts every service intent the app started; a bind of AudioCacheService is no start. */
    static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getAction() != null || !intent.getComponent().getClassName().endsWith("AudioCacheService")) {
                start(intent);
            }
        }
    }

    /** Runs the started services and the main looper until done, for ten seconds at most. */
    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The local broadcasts of these actions sent from now on. */
    static List<Intent> listen(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for the first broadcast of one of these actions after now. */
    static Intent await(String... actions) {
        List<Intent> received = listen(actions);
        runUntil(() -> !received.isEmpty());
        return received.get(0);
    }

    /**
     * A loopback server: /audio/NAME answers audio/mpeg with the given bytes, /slow/NAME the same
     * in small pieces over a few seconds, /page.html text/html, anything else 404.
     */
    static HttpServer serve(byte[] audio) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            String type = path.startsWith("/audio/") || slow ? "audio/mpeg" : path.equals("/page.html") ? "text/html" : null;
            if (type == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, audio.length);
                try {
                    for (int i = 0; i < audio.length; i += slow ? 1 : audio.length) {
                        exchange.getResponseBody().write(audio, i, slow ? 1 : audio.length);
                        exchange.getResponseBody().flush();
                        if (slow) {
                            Thread.sleep(5000 / audio.length);
                        }
                    }
                } catch (Exception ignored) {
                    // the client hung up
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
