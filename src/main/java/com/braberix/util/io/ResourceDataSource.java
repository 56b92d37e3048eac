package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A read only data source backed by a JAR resource file.
 */
public class ResourceDataSource implements DataSource
{
    /**
     * Name of the JAR resource file.
     */
    private final String resourceName;


    /**
     * Creates a new instance for data source with a name of resource file.
     *
     * @param resourceName
     *            name of the JAR resource file.
     */
    public ResourceDataSource(final String resourceName)
    {
        super();
        this.resourceName = resourceName;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.io.DataSource#writeAllowed()
     */
    public boolean writeAllowed()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.io.DataSource#readAllowed()
     */
    public boolean readAllowed()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.io.DataSource#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        // Class.getResourceAsStream resolves a name without a leading slash against the package of
        // the runtime class, so a subclass in another package looks elsewhere. A leading slash
        // resolves from the class path root.
        InputStream in = getClass().getResourceAsStream(resourceName);
        if (in == null)
        {
            // A missing resource becomes an IOException, so callers never receive a null stream.
            throw new IOException("Resource '" + resourceName + "' not found.");
        }
        return in;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.io.DataSource#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException
    {
        // This always throws, which matches writeAllowed() returning false.
        throw new IOException("Writing to resource file not allowed.");
    }

}
