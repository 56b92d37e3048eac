/*
 * LoggerManager that builds a fresh Slf4jLogger on every call from the given name or class;
 * nothing is cached or shared between calls.
 */
package com.braberix.headstart.spi.logging;

import com.braberix.headstart.spi.LoggerManager;
import com.braberix.util.logging.Logger;
import com.braberix.util.logging.Slf4jLogger;

public class LoggerManagerSlf4j implements LoggerManager {
    public Logger getLogger(String name) {
        return new Slf4jLogger(name);
    }

    public Logger getLogger(Class aClass) {
        return new Slf4jLogger(aClass);
    }
}
