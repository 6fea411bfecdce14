package com.obdelio.w2x.docx.packaging;

/**
 * <p>
 * Thrown for example if the structure of a
 * <a href='http://en.wikipedia.org/wiki/Package_format#OOXML'>zipped
 * package</a> is invalid.
 * </p>
 */
public class PackageException
    extends Exception
{
    /**
     * Package throws this with localized messages that name the .docx file, e.g. for duplicate
     * parts or out-of-sequence pieces.
     */
    public PackageException(String message)
    {
        super(message);
    }

    public PackageException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PackageException(Throwable cause)
    {
        super(cause);
    }
}
