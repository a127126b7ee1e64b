/*
 * Stand-in: part of the reader stand-in (see FtReader), not the reader maker's driver.
 */
package be.ralrilix.zsbleidlib.feitian;

/**
 * The reader could not be reached or did not answer.
 */
public class FtBlueReadException extends Exception {
    public FtBlueReadException(String message) {
        super(message);
    }
}
