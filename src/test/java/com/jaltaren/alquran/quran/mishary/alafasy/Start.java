package com.jaltaren.alquran.quran.mishary.alafasy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

/**
 * The app's start (README): opens the episode list as the system would, prints what it shows and
 * writes target/screenshot.png. Run with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws IOException {
        AppHost host = AppHost.launch();
        System.out.println(host.screenText());
        System.out.println("Screenshot: " + host.screenshot(new File("target/screenshot.png")).getAbsolutePath());
    }
}
