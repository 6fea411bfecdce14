package com.obdelio.w2x.docx.toxhtml;

import java.io.File;

/**
 * Relative path and absolute path of the directory where some resources
 * are saved.
 */
public final class ResourceDirectory
{
	/**
	 * The directory where the resources are saved.
	 */
	public File directory;
	/**
	 * The location of the resource directory, as referenced from the
	 * output document.
	 */
	public String location;

	/**
	 * The value is the location, which may be null.
	 */
	@Override
	public String toString()
	{
		return location;
	}
}
