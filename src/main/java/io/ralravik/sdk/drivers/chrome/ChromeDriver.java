/*
 * Starts a local chromedriver process and attaches a headless Chrome RemoteWebDriver to it,
 * already navigated to the given URL. create first makes sure the driver binary exists under
 * src/test/resources/selenium, downloading and unpacking the platform's archive when it is
 * missing. It then builds a ChromeDriverService on a free port and a driver that sends its
 * commands through that service. The nested OperatingSystem enum, picked from the os.name
 * property, supplies the archive name and download URL for the download step. All paths are
 * relative, so they resolve against the JVM's working directory.
 */
package io.ralravik.sdk.drivers.chrome;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverCommandExecutor;
import org.zeroturnaround.zip.ZipUtil;

public class ChromeDriver {

    /**
     * The unpacked binary carries an .exe suffix only on Windows; this name is used both for the
     * existence check and for the chmod after unpacking.
     */
    private static final String SELENIUM_CHROME_DRIVER_FILENAME = OperatingSystem.of(System.getProperty("os.name")) == OperatingSystem.WINDOWS ? "chromedriver.exe" : "chromedriver";
    private static final Path SELENIUM_CHROME_DRIVER_DIR = Paths.get("src/test/resources/selenium");
    private static final Path SELENIUM_CHROME_DRIVER_PATH = SELENIUM_CHROME_DRIVER_DIR.resolve(SELENIUM_CHROME_DRIVER_FILENAME);
    /**
     * The chromedriver.download.url system property overrides the base location; each archive name
     * is appended after a slash.
     */
    private static final String SELENIUM_CHROME_DRIVER_DOWNLOAD_URL = System.getProperty("chromedriver.download.url", "https://chromedriver.storage.googleapis.com/2.42");

    public static RemoteWebDriver create(String serverUrl) throws IOException {
        // Only the binary's presence is checked, so an existing file is reused as is and nothing
        // is downloaded.
        if (Files.notExists(SELENIUM_CHROME_DRIVER_PATH)) {
            downloadChromeDriver();
        }

        ChromeDriverService chromeDriverService = new ChromeDriverService.Builder()
                .usingDriverExecutable(SELENIUM_CHROME_DRIVER_PATH.toFile())
                .usingAnyFreePort()
                .build();

        // The service must be running before the driver is built, because the command executor
        // talks to its port.
        chromeDriverService.start();

        // set headless
        ChromeOptions chromeOptions = new ChromeOptions();
        chromeOptions.addArguments("--headless");
        chromeOptions.addArguments("--disable-dev-shm-usage");
        chromeOptions.addArguments("--no-sandbox");
 
        DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
        // Chrome reads its options from the "goog:chromeOptions" capability key, so the flags
        // above take effect only through this entry.
        desiredCapabilities.setCapability("goog:chromeOptions", chromeOptions);

        // the executor stops the service when the driver quits
        RemoteWebDriver driver;
        try {
            driver = new RemoteWebDriver(new DriverCommandExecutor(chromeDriverService), desiredCapabilities);
            driver.get(serverUrl);
        } catch (RuntimeException e) {
            // Without this, a failed session start or navigation would leave the chromedriver
            // process running with no driver to quit it.
            chromeDriverService.stop();
            throw e;
        }

        return driver;
    }

    private static void downloadChromeDriver() throws IOException {
        OperatingSystem operatingSystem = OperatingSystem.of(System.getProperty("os.name"));

        // create directory if it does not exist
        SELENIUM_CHROME_DRIVER_DIR.toFile().mkdirs();

        // The archive is saved next to the binary and overwritten on each download.
        Path targetFile = SELENIUM_CHROME_DRIVER_DIR.resolve(operatingSystem.getDriverFilename());

        // download zip
        try (InputStream in = operatingSystem.getDriverDownloadUrl().openStream()) {
            Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);

            // extract zip
            ZipUtil.unpack(targetFile.toFile(), SELENIUM_CHROME_DRIVER_DIR.toFile());

            // fix permissions for executable
            if (operatingSystem == OperatingSystem.MAC || operatingSystem == OperatingSystem.LINUX) {
                // The working directory is set to the driver directory so the bare filename
                // resolves there; waitFor blocks until the executable bit is set, before create
                // starts the service.
                Process process = Runtime.getRuntime().exec("chmod a+x " + SELENIUM_CHROME_DRIVER_FILENAME, null, SELENIUM_CHROME_DRIVER_DIR.toFile());
                process.waitFor();
            }
        } catch (InterruptedException e) {
            // Interruption while waiting for chmod is rethrown as unchecked, since this method
            // declares only IOException.
            throw new RuntimeException(e);
        }
    }

    private enum OperatingSystem {
        LINUX {
            @Override
            public String getDriverFilename() {
                return "chromedriver_linux64.zip";
            }

            @Override
            public URL getDriverDownloadUrl() throws MalformedURLException {
                return new URL(SELENIUM_CHROME_DRIVER_DOWNLOAD_URL + "/chromedriver_linux64.zip");
            }
        },
        MAC {
            @Override
            public String getDriverFilename() {
                return "chromedriver_mac64.zip";
            }

            @Override
            public URL getDriverDownloadUrl() throws MalformedURLException {
                return new URL(SELENIUM_CHROME_DRIVER_DOWNLOAD_URL + "/chromedriver_mac64.zip");
            }
        },
        WINDOWS {
            @Override
            public String getDriverFilename() {
                return "chromedriver_win32.zip";
            }

            @Override
            public URL getDriverDownloadUrl() throws MalformedURLException {
                return new URL(SELENIUM_CHROME_DRIVER_DOWNLOAD_URL + "/chromedriver_win32.zip");
            }
        };

        public abstract String getDriverFilename();
        public abstract URL getDriverDownloadUrl() throws MalformedURLException;

        /**
         * Matching is by substring and in order: "Windows 10" gives WINDOWS, "Mac OS X" gives MAC,
         * and any other name, such as "FreeBSD", falls through to LINUX.
         */
        public static OperatingSystem of(String osName) {
            OperatingSystem operatingSystem;
            if (osName.contains("Windows")) {
                operatingSystem = OperatingSystem.WINDOWS;
            } else if(osName.contains("Mac")) {
                operatingSystem = OperatingSystem.MAC;
            } else {
                operatingSystem = OperatingSystem.LINUX;
            }
            return operatingSystem;
        }
    }
}
