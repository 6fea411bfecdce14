package com.obdelio.jhelp;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;

/**
 * Opens URIs with Desktop.browse when the platform supports it; otherwise runs a shell command in
 * which every "%U" is replaced by the URI.
 */
public final class DefaultViewerImpl implements DefaultViewer {
    // Null when Desktop.browse is used.
    // Otherwise a command such as "firefox \"%U\""
    private final String viewerCommand;

    /**
     * Shared by all instances and filled on the first open on platforms other than Windows and
     * macOS, so the PATH is searched at most once in the usual case.
     */
    private static String defaultViewerOnUnix;	// cached

    public DefaultViewerImpl() {
	// Try to use {@link Desktop#browse} first. If unavailable use some
	// plaform specific command to open an URI in the default Web browser.

	String command = null;
	if(!Desktop.isDesktopSupported() ||
	   !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {

	    command = defaultViewer();
	}
	viewerCommand = command;
    }

    private static String defaultViewer() {
	String command;

	switch(SystemUtil.PLATFORM) {
	case WINDOWS:
	    // The empty pair of quotes is required.
	    command = "start \"\" \"%U\"";
	    break;
	case MAC_OS:
	    command = "open \"%U\"";
	    break;
	default:
	    if(defaultViewerOnUnix == null) {
		defaultViewerOnUnix = findBrowserOnUnix();
	    }
	    command = defaultViewerOnUnix;
	    break;
	}

	return command;
    }

    private static String findBrowserOnUnix() {
	// Pairs of executable name and command template. The first executable found in the PATH wins,
	// in this order.
	String[] commands = {
	    "firefox",		"firefox \"%U\"",
	    "google-chrome",	"google-chrome \"%U\"",
	    "opera",		"opera -newpage \"%U\"",
	    "konqueror",	"konqueror \"%U\"",
	};

	int n = commands.length;
	for(int i = 0; i < n; i += 2) {
	    String app = commands[i + 0];
	    String command = commands[i + 1];

	    if(SystemUtil.findAppInPath(app) != null) {
		return command;
	    }
	}

	// When no browser is found, firefox is still returned; any failure is reported by open.
	return "firefox \"%U\"";
    }

    public void open(URI uri, Component frameComponent) {
	// Without a command this string only labels the status and error messages; it is never
	// executed.
	String command =
	    viewerCommand != null ? viewerCommand : "(browse) \"%U\"";
	// The ASCII form percent-encodes non-ASCII characters, so the quoted argument stays plain
	// ASCII.
	command = StringUtil.replaceAll(command, "%U",
					encodeShellChars(uri.toASCIIString()));

	ShowStatus.showStatus(frameComponent,
			      Msg.msg("executingCommand", command));
	try {
	    if(viewerCommand != null) {
		SystemUtil.shellStart(command);
	    } else {
		Desktop.getDesktop().browse(uri);
	    }
	} catch(Exception e) {
	    Alert.showError(frameComponent, Msg.msg("cannotExecuteCommand",
						    command,
						    ThrowableUtil.reason(e)));
	}
    }

    // Percent-encodes the characters a shell still interprets inside double quotes.
    private static String encodeShellChars(String s) {
	StringBuilder buffer = new StringBuilder();
	for(int i = 0; i < s.length(); ++i) {
	    char c = s.charAt(i);
	    if("$`\\\"".indexOf(c) >= 0) {
		buffer.append(String.format("%%%02X", (int) c));
	    } else {
		buffer.append(c);
	    }
	}
	return buffer.toString();
    }
}
