package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple data source providing streams for reading and writing data.
 */
public interface DataSource
{
    /**
     * @return true if writing in the data source is allowed, false otherwise.
     */
    boolean writeAllowed();

    /**
     * @return true if reading from the data source is allowed, false otherwise.
     */
    boolean readAllowed();

    /**
     * @return a new input stream for reading data from the source.
     *
     * @throws IOException
     *             if an I/O error occurs.
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return a new output stream for writting data to the source.
     *
     * @throws IOException
     *             if an I/O error occurs.
     */
    OutputStream getOutputStream() throws IOException;
}
