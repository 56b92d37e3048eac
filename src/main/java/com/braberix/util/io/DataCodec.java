package com.braberix.util.io;

/**
 * Interface to a transport level message writer / reader.
 */
public interface DataCodec extends MessageWriter, MessageReader
{
}
