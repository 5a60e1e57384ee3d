/*
 * Wraps the Chrome driver setup so callers get a ready RemoteWebDriver without handling the
 * checked IOException.
 */
package io.ralravik.sdk.drivers;

import io.ralravik.sdk.drivers.chrome.ChromeDriver;

import java.io.IOException;

import org.openqa.selenium.remote.RemoteWebDriver;

public class DriverFactory {

    public static RemoteWebDriver createSeleniumChromeDriver(String serverUrl) {
        RemoteWebDriver webDriver;
        try {
            webDriver = ChromeDriver.create(serverUrl);
        } catch (IOException e) {
            // Download, unzip or service-start failures surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
        return webDriver;
    }
}
