/*
 * Source of Logger instances, looked up by name or by class.
 */
package com.braberix.headstart.spi;

import com.braberix.util.logging.Logger;

public interface LoggerManager {
    Logger getLogger(String name);
    Logger getLogger(Class clazz);
}
