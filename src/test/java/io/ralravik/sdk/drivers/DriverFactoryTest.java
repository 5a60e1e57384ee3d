/*
 * Exercises DriverFactory.createSeleniumChromeDriver against a real Chrome and chromedriver. Two
 * tests use pgrep to check that no chromedriver process outlives a quit or a failed page load. Two
 * others delete and re-seed DRIVER_DIR to force a driver download, once over an empty zip and once
 * blocked so it fails.
 */
package io.ralravik.sdk.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.zeroturnaround.zip.commons.FileUtils;

public class DriverFactoryTest {

    /**
     * A data URL yields a page titled Hello with no server or network.
     */
    private static final String PAGE = "data:text/html,<title>Hello</title>";
    private static final Path DRIVER_DIR = Paths.get("src/test/resources/selenium");

    @Test
    public void opensPageInHeadlessChrome() throws Exception {
        RemoteWebDriver driver = DriverFactory.createSeleniumChromeDriver(PAGE);
        assertEquals("Hello", driver.getTitle());
        driver.quit();
        assertFalse(chromedriverRunning());
    }

    @Test
    public void failedPageLoadLeavesNoChromedriverRunning() throws Exception {
        try {
            DriverFactory.createSeleniumChromeDriver("not a url");
            // AssertionError is not a WebDriverException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("no exception");
        } catch (WebDriverException e) {
            assertFalse(chromedriverRunning());
        }
    }

    private static boolean chromedriverRunning() throws Exception {
        // pgrep exits 0 only when some process's full command line, matched because of -f,
        // contains this driver path.
        return new ProcessBuilder("pgrep", "-f", "selenium/chromedriver").start().waitFor() == 0;
    }

    @Test
    public void downloadsMissingDriverOverLeftoverOfFailedDownload() throws IOException {
        FileUtils.deleteDirectory(DRIVER_DIR.toFile());
        // a failed download leaves its empty zip behind
        Files.createDirectories(DRIVER_DIR);
        Files.createFile(DRIVER_DIR.resolve("chromedriver_linux64.zip"));

        RemoteWebDriver driver = DriverFactory.createSeleniumChromeDriver(PAGE);
        assertTrue(Files.isExecutable(DRIVER_DIR.resolve("chromedriver")));
        assertEquals("Hello", driver.getTitle());
        driver.quit();
    }

    @Test
    public void failedDownloadReachesCallerAsRuntimeException() throws IOException {
        FileUtils.deleteDirectory(DRIVER_DIR.toFile());
        // a non-empty directory where the zip is to be written makes the download fail
        Files.createDirectories(DRIVER_DIR.resolve("chromedriver_linux64.zip/blocker"));
        try {
            DriverFactory.createSeleniumChromeDriver(PAGE);
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it.
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        } finally {
            FileUtils.deleteDirectory(DRIVER_DIR.toFile());
        }
    }
}
