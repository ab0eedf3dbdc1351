package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric, with the stand-in API server started once for the whole test JVM and the app
 * pointed at it (the wjs2018.server property, read when the app's ApiManager loads). The package
 * is kept out of Robolectric's sandbox, so every test sees this one server. A test ends once the
 * app's own threads have, so that none of them posts into the next test's main looper.
 */
public class StandInRunner extends RobolectricTestRunner {

    public static StandInServer server;

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Runners are built once per test class; the lock and null check start the server only for
        // the first one, on a free port (0).
        synchronized (StandInRunner.class) {
            if (server == null) {
                try {
                    server = StandInServer.start(0);
                } catch (Exception e) {
                    throw new InitializationError(e);
                }
                // Set before any test body runs, so it is in place when ApiManager first loads.
                System.setProperty("wjs2018.server", server.baseUrl());
            }
        }
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // Polls every 20 ms for at most 10 s; after that, or on interrupt, the test ends anyway.
        long end = System.currentTimeMillis() + 10000;
        while (appThreadRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static boolean appThreadRunning() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        threads.remove(Thread.currentThread());
        for (StackTraceElement[] stack : threads.values()) {
            for (StackTraceElement frame : stack) {
                // A thread counts while any frame of its stack is in the app's package.
                if (frame.getClassName().startsWith("com.galdador.")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                .build();
    }
}
