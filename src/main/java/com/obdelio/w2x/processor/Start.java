package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
Start program.

<p>Start collects the information required by the main application
("com.obdelio.w2x.processor.Main"): the installation directory, the list of
plug-in files and any error encountered while gathering these pieces of
information. Then it creates the class loader used to load this application.

<p>The plug-in directories are recursively scanned for JAR files. If no
JAR file is found, the class loader used to load the main application is just
the class loader used to load Start. Otherwise the entries of the
CLASSPATH are prepended to the found JAR files and an isolated class loader
is created with its sole parent being the system class loader's parent.
This class loader is used to load the main application.
@exclude
*/
public class Start
{
	// -----------------------------------------------------------------
	// fields
	// -----------------------------------------------------------------

	// JARs containing the W2X plug-ins.
	protected ArrayList<URL> jarList = new ArrayList<URL>();

	// *.w2x_plugin XML files.
	protected ArrayList<URL> pluginList = new ArrayList<URL>();

	// Any error encountered while scanning the file system.
	protected ArrayList<String> errorList = new ArrayList<String>();

	// -----------------------------------------------------------------

	/**
	Extension of W2X plugin files.
	*/
	public static final String PLUGIN_SUFFIX = ".w2x_plugin";

	// -----------------------------------------------------------------

	public static void main(String[] args)
	{
		// Main is named as a string so that it can be loaded through the class loader built from
		// the plug-in JARs instead of being linked statically to Start's own loader.
		new Start().start("com.obdelio.w2x.processor.Main", args);
	}

	// -----------------------------------------------------------------
	// Protected methods
	// -----------------------------------------------------------------

	protected Start()
	{
	}

	protected void start(String className, String[] args)
	{
		// Exit code 2 means no w2x JAR or class directory was found on java.class.path, so no
		// default plug-in directory can be derived.
		File installDir = findInstallDir();
		if (installDir == null)
		{
			System.err.println(Msg.msg("installDirNotFound"));
			System.exit(2);
		}

		// Scanning must finish before createClassLoader(), which checks jarList to decide whether
		// an isolated loader is needed.
		scanPluginDirs(installDir, jarList, pluginList, errorList);

		ClassLoader loader = createClassLoader();
		doStart(loader, className, installDir, args);
	}

	protected void doStart(ClassLoader loader,
		String className, File installDir, String[] args)
	{
		try
		{
			// Create and run the specified main application.
			// Assuming each main application (Main, etc.) has a public
			// constructor taking a Map.

			Object app = createApp(loader, className, installDir);
			runApp(app, args);
		}
		catch (Exception e)
		{
			Throwable cause;

			// Exceptions thrown inside Main's constructor or run() arrive wrapped by reflection;
			// unwrapping reports the real cause. Any failure exits with code 3.
			if (e instanceof InvocationTargetException)
			{
				cause = ((InvocationTargetException) e).getTargetException();
			}
			else
			{
				cause = e;
			}

			System.err.println(Msg.msg("cannotCreateApp",
					ThrowableUtil.detailedReason(cause)));
			System.exit(3);
		}
	}

	protected ClassLoader createClassLoader()
	{
		ClassLoader loader;

		if (jarList.size() > 0)
		{
			URL[] urls = getClassPath();

			// The parent is the system loader's parent, so application classes come only from the
			// listed URLs and plug-in JARs cannot clash with a second copy loaded by the system
			// loader. A null parent means the bootstrap loader.
			ClassLoader parent = null;
			{
				ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
				if (systemLoader != null)
				{
					parent = systemLoader.getParent();
				}
			}

			loader = new URLClassLoader(urls, parent);
		}
		else
		{
			// No plug-in found. Use class loader used to run Start.

			loader = Start.class.getClassLoader();
		}

		return loader;
	}

	protected URL[] getClassPath()
	{
		// This mutates jarList, so it must run only once; a second call would add the classpath
		// entries twice.
		prependClasspath(jarList);
		return getJars();
	}

	protected static final void prependClasspath(List<URL> jarList)
	{
		String path = System.getProperty("java.class.path");

		if (path != null)
		{
			String[] parts = StringUtil.split(path, File.pathSeparatorChar);
			// Walking backwards while inserting at index 0 keeps the classpath order. For example,
			// "a.jar:b.jar" with plug-ins [p.jar] gives [a.jar, b.jar, p.jar], so the
			// application's own classes come before plug-in classes.
			for (int i = parts.length-1; i >= 0; --i)
			{
				String part = parts[i].trim();
				if (part.length() == 0)
				{
					continue;
				}

				URL url = URLUtil.urlOrFile(part, false, true);
				if (url != null)
				{
					jarList.add(0, url);
				}
			}
		}
	}

	// -----------------------------------------------------------------

	protected URL[] getJars()
	{
		URL[] array = new URL[jarList.size()];
		jarList.toArray(array);
		return array;
	}

	/**
	 * The target class must have a public constructor taking a Map. The keys below are the
	 * contract with it, and getConstructor throws NoSuchMethodException if no such constructor
	 * exists.
	 */
	protected Object createApp(ClassLoader loader, String className,
		File installDir)
		throws Exception
	{
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("installDirectory", installDir);
		options.put("searchPluginErrors", getErrors());
		options.put("pluginURLs", getPlugins());

		Constructor<?> constructor = loader.loadClass(className).
			getConstructor(Map.class);

		return constructor.newInstance(options);
	}

	protected URL[] getPlugins()
	{
		URL[] array = new URL[pluginList.size()];
		pluginList.toArray(array);
		return array;
	}

	protected String[] getErrors()
	{
		String[] array = new String[errorList.size()];
		errorList.toArray(array);
		return array;
	}

	protected void runApp(Object app, String[] args)
		throws Exception
	{
		Method run = app.getClass().getMethod("run", String[].class);
		// args is wrapped in an Object[] so that invoke() passes it as the single String[]
		// argument rather than spreading its elements as varargs.
		run.invoke(app, new Object[] {args});
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------

	/**
	Returns installation directory of this application. This is the parent
	directory of the directory containing the W2X JAR file.
	*/
	public static File findInstallDir()
	{
		String path = System.getProperty("java.class.path");

		if (path != null)
		{
			String[] parts = StringUtil.split(path, File.pathSeparatorChar);

			// The first matching entry wins. A JAR found at <dir>/lib/w2x.jar gives <dir> as the
			// installation directory, while a classes directory gives its own parent.
			for (int i = 0; i < parts.length; ++i)
			{
				String part = parts[i].trim();
				if (part.length() == 0)
				{
					continue;
				}

				if (part.endsWith("w2x.jar") || part.endsWith("w2x_all.jar") ||
					part.endsWith("w2x_app.jar"))
				{
					File file = new File(part);
					// Entries that name a missing file are skipped, but a canonicalization failure
					// ends the whole search with null.
					if (!file.isFile())
					{
						continue;
					}

					try
					{
						file = file.getCanonicalFile();
					}
					catch (IOException e)
					{
						break;
					}

					File dir = file.getParentFile();
					if (dir != null)
					{
						return dir.getParentFile(); // Installation directory
					}
					return null;
				}
				else if (part.endsWith("class") || part.endsWith("classes"))
				{
					// Directory containing classes.
					File file = new File(part);
					if (file.isDirectory())
					{
						try
						{
							file = file.getCanonicalFile();
						}
						catch (IOException e)
						{
							break;
						}

						return file.getParentFile();
					}
				}
			}
		}

		return null;
	}

	/**
	Scans the plug-in directories specified by W2X_PLUGIN_PATH ("+" being
	the "plugin" directory of the installation directory) building a list
	of @.jar files and a list of w2x_plugin files.
	@param installDir main installation directory.
	@param jarList list of @.jar files found goes there (out).
	@param pluginList list of w2x_plugin files goes there (out).
	@param errorList on error, error messages go there (out).
	*/
	public static final void scanPluginDirs(File installDir,
		List<URL> jarList, List<URL> pluginList, List<String> errorList)
	{
		String pluginPath;
		{
			// The system property takes precedence over the environment variable. Without either,
			// "+" selects only the default plugin directory.
			pluginPath = System.getProperty("W2X_PLUGIN_PATH");
			if (pluginPath == null)
			{
				pluginPath = System.getenv("W2X_PLUGIN_PATH");
			}
			if (pluginPath == null)
			{
				pluginPath = "+";
			}
		}

		String defaultPluginDir = null;
		if (installDir != null)
		{
			defaultPluginDir = new File(installDir, "plugin").getAbsolutePath();
		}

		String value;

		if (pluginPath != null && (value = pluginPath.trim()).length() > 0)
		{
			// Entries are separated by ';' on every platform, not by File.pathSeparatorChar. Empty
			// entries, and "+" when installDir is null, are ignored; non-directories are skipped
			// silently.
			String[] parts = StringUtil.split(value, ';');

			for (String part : parts)
			{
				part = part.trim();
				if ("+".equals(part))
				{
					part = (defaultPluginDir != null) ? defaultPluginDir : "";
				}

				if (part.length() > 0)
				{
					File pluginDir = new File(part).getAbsoluteFile();
					if (pluginDir.isDirectory())
					{
						scanPluginDir(pluginDir, jarList, pluginList, errorList);
					}
				}
			}
		}
	}

	/**
	 * Recurses into subdirectories. JAR and plugin files are appended in listFiles() order, which
	 * is unspecified, so plug-in precedence between files is not deterministic.
	 */
	public static final void scanPluginDir(File pluginDir,
		List<URL> jarList, List<URL> pluginList, List<String> errorList)
	{
		File[] array = pluginDir.listFiles();
		// listFiles() returns null on I/O error or missing permission; this is recorded rather
		// than thrown so the application can still start.
		if (array == null)
		{
			errorList.add(Msg.msg("cannotListDir", pluginDir));
			return;
		}

		for (File file : array)
		{
			if (file.isDirectory())
			{
				scanPluginDir(file, jarList, pluginList, errorList);
			}
			else
			{
				String name = file.getName();

				if (name.endsWith(".jar"))
				{
					jarList.add(FileUtil.fileToURL(file));
				}
				else if (name.endsWith(PLUGIN_SUFFIX))
				{
					pluginList.add(FileUtil.fileToURL(file));
				}
			}
		}
	}
}
