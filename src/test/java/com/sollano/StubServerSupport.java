package com.sollano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sollano.retrofitutils.CallBackListener;
import com.sollano.retrofitutils.MD5;
import com.tormeria.download.RxDlUtils;
import com.tormeria.download.db.DlDBHelper;
import com.tormeria.download.db.DlDaoManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's calls against stubs/StubServer.java: reuses the stub that works in DIR if it is
 * running (it writes its pid and port to DIR/stub.pid), else starts one on the port (on a free port
 * when another program holds that one) and stops it when the JVM exits; points this JVM at it
 * (proxy and trust store) and waits on the paused main looper for the app's callbacks.
 * Port and DIR: system properties stub.port (18765) and stub.dir (target/stub).
 */
public final class StubServerSupport {
    public static final File DIR = new File(System.getProperty("stub.dir", "target/stub")).getAbsoluteFile();
    private static final long TIMEOUT_MS = 60_000;
    private static int port = Integer.getInteger("stub.port", 18765);
    private static Process process;

    private StubServerSupport() {
    }

    /** Starts the stub unless one works in DIR, and sets this JVM's proxy and trust store. */
    public static synchronized void start() {
        int running = runningPort();
        if (running > 0) {
            port = running;
        } else {
            if (listening(port)) port = freePort();
            try {
                DIR.mkdirs();
                process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java",
                        String.valueOf(port), DIR.getPath())
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DIR, "stub.log")))
                        .start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (runningPort() != port) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("stub server did not start, see " + new File(DIR, "stub.log"));
                }
                sleep();
            }
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "stub-trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The port of a live stub that works in DIR and listens, or 0. */
    private static int runningPort() {
        try {
            String[] pidAndPort = new String(Files.readAllBytes(new File(DIR, "stub.pid").toPath()), StandardCharsets.UTF_8)
                    .trim().split(" ");
            int running = Integer.parseInt(pidAndPort[1]);
            boolean alive = ProcessHandle.of(Long.parseLong(pidAndPort[0])).map(ProcessHandle::isAlive).orElse(false);
            return alive && listening(running) ? running : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * For Robolectric tests: the stub is running and the app (BaseApplication) is set up. Each test
     * is a new process with new files, but the sandbox keeps the download engine and its database
     * in statics, so the engine of the test before is ended and both start anew.
     */
    public static Application setUp() {
        start();
        try {
            endDownloads();
            setStatic(DlDaoManager.class, "instance", null);
            setStatic(DlDBHelper.class, "uniqueInstance", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Ends the download engine as the process's end would (its blocks stop where they are) and puts a new one in its place. */
    public static void endDownloads() throws Exception {
        RxDlUtils downloads = RxDlUtils.getInstance();
        Field running = RxDlUtils.class.getDeclaredField("runningTask");
        running.setAccessible(true);
        boolean wasRunning = running.get(downloads) != null;
        running.set(downloads, null);
        // its queue goes too, so a late callback of its blocks starts none of its tasks (their ids
        // would name the next test's rows)
        Field queue = RxDlUtils.class.getDeclaredField("taskList");
        queue.setAccessible(true);
        queue.set(downloads, new ArrayList<>());
        Method cancel = RxDlUtils.class.getDeclaredMethod("cancel");
        cancel.setAccessible(true);
        cancel.invoke(downloads);
        if (wasRunning) Thread.sleep(500); // the cancelled blocks stop within one chunk from the server
        Constructor<RxDlUtils> engine = RxDlUtils.class.getDeclaredConstructor();
        engine.setAccessible(true);
        setStatic(Class.forName(RxDlUtils.class.getName() + "$Singleton"), "instance", engine.newInstance());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Keys and values, signed as the app signs them: the values in this order, then "sign". */
    public static Map<String, String> signed(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        StringBuilder source = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
            source.append(keysAndValues[i + 1]);
        }
        params.put("sign", MD5.INSTANCE.getMD5Str(source.toString()));
        return params;
    }

    /** Makes a request through the app's callback API and returns what reached onSuccess. */
    public static <T> T call(Class<T> type, Consumer<CallBackListener<T>> request) {
        Object[] outcome = await(request);
        if (outcome[1] != null) throw new AssertionError("request failed", (Throwable) outcome[1]);
        return type.cast(outcome[0]);
    }

    /** Makes a request that must fail and returns what reached onFailed. */
    public static <T> Throwable failure(Class<T> type, Consumer<CallBackListener<T>> request) {
        Object[] outcome = await(request);
        if (outcome[1] == null) throw new AssertionError("request succeeded: " + outcome[0]);
        return (Throwable) outcome[1];
    }

    private static <T> Object[] await(Consumer<CallBackListener<T>> request) {
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        request.accept(new CallBackListener<T>() {
            @Override
            public void onSuccess(T t) {
                outcome.set(new Object[]{t, null});
            }

            @Override
            public void onFailed(Throwable e) {
                outcome.set(new Object[]{null, e == null ? new NullPointerException() : e});
            }
        });
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    /**
     * Runs the main looper until the condition holds, moving Robolectric's clock (SystemClock) on as
     * real time passes; fails after a minute.
     */
    public static void waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis(), moved = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - moved));
            moved = now;
            if (condition.getAsBoolean()) return;
            if (now > start + TIMEOUT_MS) throw new AssertionError("timed out waiting");
            sleep();
        }
    }

    /** How many requests to path holding text the stub recorded (statistics, feedback, activations). */
    public static int recorded(String path, String text) {
        try {
            File file = new File(DIR, "records.log");
            if (!file.exists()) return 0;
            int count = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(path + "\t") && line.contains(text)) count++;
            }
            return count;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How many requests to path holding every one of the texts the stub recorded. */
    public static int recordedAll(String path, String... texts) {
        try {
            File file = new File(DIR, "records.log");
            if (!file.exists()) return 0;
            int count = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                boolean all = line.startsWith(path + "\t");
                for (String text : texts) all &= line.contains(text);
                if (all) count++;
            }
            return count;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
