package com.obdelio.w2x.docx.image;

public interface ImageConverterFactory
{
    /**
     * May throw for an unknown name or an invalid value; the caller then skips this factory.
     */
    public void setParameter(String name, String value)
        throws Exception;

    /*
     * Return null if name is not known.
     */
    public String getParameter(String name);

    /*
     * Returns an array of input/output extension pairs.
     *
     * - is0, os0, is1, os1, ...
     * - Input and output extensions are specified without a dot, e.g.,
     *   png but not .png.
     */
    public String[] getImageConversions();

    /*
     * E.g. inputExtension=png, outputExtension=jpg.
     */
    public ImageConverter createImageConverter(String inputExtension,
        String outputExtension)
        throws Exception;
}
