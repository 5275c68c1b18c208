/*
 * Test harness that stands in for the Android process around the app under Robolectric. Services
 * are built lazily, one instance per class, so started intents, bindService and direct calls all
 * reach the same object. run loops: it idles the main looper, takes the next started intent,
 * delivers it, and repeats until none is queued. runUntil adds polling for work on other threads.
 * serve and base supply a local HTTP server for the app to fetch from.
 */
package com.IxsaVan.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Android does for the app and Robolectric leaves to its caller: it
 * creates each service that the app starts or binds, once, hands it the started intents (an
 * IntentService's on this thread, as its worker would), connects bindService to
 * AudioCacheService's binder and idles the main looper. A new host is a new process: it clears
 * the app's static playlist and cache and its LocalBroadcastManager.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    AppHost() throws ReflectiveOperationException {
        // LocalBroadcastManager keeps its singleton in the static mInstance. Clearing it drops
        // receivers registered under an earlier host, so one test's broadcasts never land in
        // another test's lists.
        Field localBroadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcastManager.setAccessible(true);
        localBroadcastManager.set(null, null);
        Audio540877_PlaylistManager.setLastPlaylist(null);
        AudioCacheService.putCache(Audio540877.CACHE_FILE, null);
        // Creating AudioCacheService here and registering its own binder means a later
        // service(AudioCacheService.class) call returns the same instance that bindService hands
        // out.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        // Each service is created only on first request, since calling create() again would run
        // onCreate twice on a running service.
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return type.cast(services.get(type));
    }

    /** Records the local broadcasts prefix + each event that follow. */
    List<Intent> record(String prefix, String... events) {
        final List<Intent> received = new ArrayList<Intent>();
        // The receiver is never unregistered here. The next AppHost drops it by clearing the
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are dispatched through the main looper, so entries appear while
                // run idles it, not at send time.
                received.add(intent);
            }
        }, Audio540877.filter(prefix, events));
        return received;
    }


    /** Hands each started intent to its service and idles the main looper until neither has work. */
    void run() {
        try {
            for (;;) {
                // Idling first lets posted work, such as broadcasts and loader answers, start more
                // services before the queue is checked.
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedService removes the intent it returns, so each intent is delivered
                // once.
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    return;
                }
                // The service is looked up by the class name in the intent's component, so every
                // started intent must be explicit.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so reflection calls it here synchronously,
                    // instead of on the worker thread that onStartCommand would start.
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
                } else if (intent.getAction() != null) {
                    // Robolectric records bindService's intent, which has no action, with the
                    // started ones; Android does not start a service that is bound
                    service.onStartCommand(intent, 0, 1);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure means a bad intent or service class, so it fails the test
            // outright instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Runs until done holds, for work that the app does on other threads; fails after 10 s. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds with 10 ms sleeps make up the 10 s limit. Each round drains the services and
        // the looper before done is checked.
        for (int i = 0; i < 1000; i++) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep gives the app's own threads, such as a download or a metadata fetch, time
            // to move on between rounds.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Serves each path's bytes on 127.0.0.1, as text/html for .html and audio/mpeg otherwise; else 404. */
    static HttpServer serve(final Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, which base reads back, so separate servers
        // never clash.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = files.get(path);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                // A length of -1 tells HttpServer there is no body, which is how the 404 is sent.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                // Closing the body ends the exchange, and it is closed for a 404 too.
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
