package com.braberix.util.logging;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.LoggerFactory;

/**
 * Utility class for manipulation of the Log Manager.
 */
public class LogManagerTools
{
    /**
     * A string prefix for library version listing..
     */
    private static final String clientPrefix = "HeadStart Client ";

    /**
     * Default initialization of the log manager.
     *
     * @param source
     *            source for configuration data.
     */
    public static void initLogManager(final DataSource source)
    {
        // The stream is declared outside the try so the finally block can reach it; it stays null
        // if getInputStream throws.
        InputStream propStream = null;
        try
        {
            propStream = source.getInputStream();

            Properties prop = new Properties();
            prop.load(propStream);

            // Any failure from here or earlier in this block is reduced to a warning, so the
            // application carries on without the configuration.
            PropertyConfigurator.configure(prop);
        }
        catch (Exception e)
        {
            // On error, we will not have logging but we must continue.
            LoggerFactory.getLogger(LogManagerTools.class).warn("Error loading log manager configuration.");
        }
        finally
        {
            // This runs on both success and failure, so the stream is released either way.
            IOTools.close(propStream);
        }
    }

    /**
     * Lists the module names and versions declared in the manifests found on
     * the system class path.
     *
     * @return A human readable list with the lib versions.
     */
    public static List<String> getAPIVersions()
    {
        List<String> apis = new ArrayList<>();
        try
        {
            // Only manifests visible to the system class loader are listed.
            Enumeration<URL> en = ClassLoader.getSystemResources("META-INF/MANIFEST.MF");
            Properties prop;
            String moduleName;

            while (en.hasMoreElements())
            {
                URL url = en.nextElement();
                prop = new Properties();
                try (InputStream is = url.openStream())
                {
                    // Properties accepts "Key: value" lines, which is what makes a manifest
                    // readable here. Manifest continuation lines are not merged with the line
                    // before.
                    prop.load(is);
                }
                moduleName = prop.getProperty("Module-Name");
                if (null != moduleName)
                {
                    // A missing Module-Version yields an entry such as "name:null".
                    apis.add(moduleName + ':' + prop.getProperty("Module-Version"));
                }
            }
            // Any exception while scanning discards the entries gathered so far and returns an
            // empty list instead.
            return apis;
        }
        catch (Exception e)
        {
            // On any error, no version information is returned.
            return Collections.emptyList();
        }
    }

    /**
     * This class is not intended to be instantiated.
     */
    private LogManagerTools()
    {
    }

}
