/*
 * Test helper with two static utilities. `reset` zeroes or nulls the mutable static fields of a
 * fixed list of app and library classes, and every test class calls it in its `@After` method.
 * `await` polls a condition while draining the main looper, for tests whose work runs on
 * background threads.
 */
package com.zenvira.whitenoise;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps static fields from one test to the next: reset() clears the singletons and
 * static state of the app's classes after each test, so the next test's app starts fresh.
 */
public final class TestSupport {
    /**
     * Fully qualified class names; `Class.forName` throws if any is missing, which makes every
     * test's `tearDown` fail.
     */
    private static final String[] STATEFUL = {
            "ads.AdMediationController", "ads.ConsentUtils",
            "com.zenvira.whitenoise.library.WhiteNoiseEngine", "com.zenvira.whitenoise.library.WhiteNoiseService",
            "com.zenvira.whitenoise.library.database.WhiteNoiseDB", "com.zenvira.whitenoise.generator.GeneratorEngine",
            "com.zenvira.library.firebase.RemoteConfigHelper", "com.zenvira.library.AppRater",
            "admob.AdMobHelper", "applovin.AppLovinHelper", "com.google.android.ump.UserMessagingPlatform",
    };

    public static void reset() throws Exception {
        for (String name : STATEFUL) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final statics are skipped, so constants and final singletons keep their values
                // across tests.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Only `boolean`, `int`, `long` and `float` statics get a zero; any other field
                // gets null. A class added here must keep its mutable primitive statics to those
                // four types, since `Field.set` throws `IllegalArgumentException` on null for
                // other primitives.
                field.set(null, type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                        : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null);
            }
        }
    }

    /** Runs the main looper until the condition holds; background work gets 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with 20 ms sleeps give about ten seconds. The condition is checked after each
        // idle, so a condition already true returns on the first round.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Throws `AssertionError`, failing the calling test.
        fail("Timed out waiting for a condition");
    }
}
