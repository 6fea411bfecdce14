/*
 * Edits proxy preferences: the mode (no proxy, system proxies or application proxies), a host and
 * port for HTTP, HTTPS, FTP and SOCKS, optional SOCKS credentials and a list of hosts that bypass
 * the proxy. createPane builds the widgets and keeps them in fields, so it must run before
 * fillPane, focusPane or validatePane. fillPane copies Preferences into the widgets and then calls
 * toggleSettings so enablement matches the loaded mode. validatePane reads the widgets back into
 * the same keys that ProxyUtil.configureProxies reads, and returns false at the first rejected
 * field when the application mode is selected.
 */
package com.obdelio.netutil;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Proxy settings tool.
 */
public class ProxiesOptions extends PreferencesSheet {
    /**
     * The three mode buttons; settingsGroup makes their selection exclusive, and validatePane maps
     * the selection to "system", "none" or "application".
     */
    private JRadioButton systemSettings;
    private JRadioButton noSettings;
    private JRadioButton applicationSettings;
    private ButtonGroup settingsGroup;

    /**
     * Parallel arrays indexed by the protocol constants below, one host and one port field per
     * protocol row.
     */
    private JTextField[] hostFields;
    private JTextField[] portFields;
    private JTextField nonProxyField;

    /**
     * The SOCKS credential widgets, enabled by toggleSocksAuth only when the checkbox is ticked
     * and the mode is not "none".
     */
    private JCheckBox socksAuthToggle;
    private JTextField socksUserField;
    private JPasswordField socksPasswordField;

    /**
     * Indices into PROXY_PROTOCOLS, PROXY_DEFAULT_PORTS, hostFields and portFields, which must all
     * stay in this order.
     */
    private static final int HTTP_PROTOCOL = 0;
    private static final int HTTPS_PROTOCOL = 1;
    private static final int FTP_PROTOCOL = 2;
    private static final int SOCKS_PROTOCOL = 3;
    private static final int PROXY_PROTOCOL_COUNT = 4;

    /**
     * Shown in the row labels and lowercased to build preference keys, e.g. "HTTPS" gives
     * "httpsProxyHost" and "httpsProxyPort".
     */
    private static final String[] PROXY_PROTOCOLS = {
        "HTTP", "HTTPS", "FTP", "SOCKS"};

    /**
     * Used when a stored port is absent, when a host is left blank, or when a typed port is
     * rejected outside the application mode.
     */
    private static final int[] PROXY_DEFAULT_PORTS = {80, 443, 80, 1080};

    /**
     * Shown by fillPane when no "nonProxyHosts" preference is stored.
     */
    private static final String[] NO_PROXY_HOSTS_DEFAULT = {
        "localhost", "127.0.0.1"};

    // ---------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------

    public ProxiesOptions() {
        super("proxies", Msg.msg("proxies.title"));
    }

    // ---------------------------------------------------------------------
    // PreferencesSheet
    // ---------------------------------------------------------------------

    protected PreferencesSheetPane createPane() {
        final PreferencesSheetPane pane = new PreferencesSheetPane(
            new GridBagLayout());

        // One listener serves all widgets and dispatches on the action command; the three radio
        // buttons share "toggleSettings".
        ActionListener toggleListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String command = event.getActionCommand();
                    if ("toggleSettings".equals(command)) {
                        toggleSettings();
                    } else if ("toggleSocksAuth".equals(command)) {
                        toggleSocksAuth();
                    }
                }
            };

        // ---

        GridBagConstraints gridbag = new GridBagConstraints();
        // One constraints object is mutated between adds, so each setting carries over to later
        // rows until it is changed again.
        gridbag.insets.top = 5;
        gridbag.insets.left = 5;
        gridbag.insets.right = 5;

        HintLabel hint = new HintLabel(Msg.msg("needAppRestart"));
        gridbag.gridx = 0; gridbag.gridy = 0;
        gridbag.anchor = GridBagConstraints.CENTER;
        pane.add(hint, DialogUtil.px(gridbag));

        noSettings = new JRadioButton(Msg.msg("proxies.noSettings"));
        noSettings.setActionCommand("toggleSettings");
        noSettings.addActionListener(toggleListener);
        // The larger top inset separates the first radio button from the hint above it.
        gridbag.insets.top = 10;
        gridbag.gridy++; gridbag.anchor = GridBagConstraints.WEST;
        pane.add(noSettings, DialogUtil.px(gridbag));

        systemSettings = new JRadioButton(Msg.msg("proxies.systemSettings"));
        systemSettings.setActionCommand("toggleSettings");
        systemSettings.addActionListener(toggleListener);
        gridbag.insets.top = 5;
        gridbag.gridy++;
        pane.add(systemSettings, DialogUtil.px(gridbag));

        applicationSettings = new JRadioButton(
            Msg.msg("proxies.applicationSettings"));
        applicationSettings.setActionCommand("toggleSettings");
        applicationSettings.addActionListener(toggleListener);
        gridbag.gridy++;
        pane.add(applicationSettings, DialogUtil.px(gridbag));

        settingsGroup = new ButtonGroup();
        settingsGroup.add(systemSettings);
        settingsGroup.add(noSettings);
        settingsGroup.add(applicationSettings);

        // ---

        JPanel appSettings = new JPanel(new GridBagLayout());

        gridbag.gridy++;
        // A left inset of 20 indents the application panel under its radio button.
        gridbag.insets.left = 20; gridbag.insets.bottom = 5;
        pane.add(appSettings, DialogUtil.px(gridbag));

        // New constraints for the inner panel, so the outer panel's 20-pixel indent and bottom
        // inset do not leak into its rows.
        gridbag = new GridBagConstraints();
        gridbag.insets.top = 10;
        gridbag.insets.left = 5;

        // Starting at -1 makes the first gridy++ in the loop land on row 0.
        gridbag.gridy = -1;
        hostFields = new JTextField[PROXY_PROTOCOL_COUNT];
        portFields = new JTextField[PROXY_PROTOCOL_COUNT];
        // Each protocol row has four columns: label, host field, port label and port field; only
        // the host field gets weightx 1, so it absorbs the extra width.
        for (int i = 0; i < PROXY_PROTOCOL_COUNT; ++i) {
            JLabel label = new JLabel(Msg.msg("proxies.host", PROXY_PROTOCOLS[i]));
            gridbag.gridx = 0; gridbag.gridy++;
            // A zero right inset keeps each label close to the field after it; the port field sets
            // it back to 5.
            gridbag.anchor = GridBagConstraints.EAST; gridbag.insets.right = 0;
            appSettings.add(label, DialogUtil.px(gridbag));

            hostFields[i] = new JTextField(20);
            gridbag.gridx++;
            gridbag.fill = GridBagConstraints.HORIZONTAL; gridbag.weightx = 1;
            gridbag.anchor = GridBagConstraints.WEST;
            appSettings.add(hostFields[i], DialogUtil.px(gridbag));

            label = new JLabel(Msg.msg("proxies.port"));
            gridbag.gridx++;
            gridbag.fill = GridBagConstraints.NONE; gridbag.weightx = 0;
            appSettings.add(label, DialogUtil.px(gridbag));

            portFields[i] = new JTextField(5);
            gridbag.gridx++; gridbag.insets.right = 5;
            appSettings.add(portFields[i], DialogUtil.px(gridbag));
        }

        // After the loop gridy is 3, so the SOCKS credential box goes on row 4, under the SOCKS
        // row, spanning columns 1 to 3.
        JPanel socksAuthSettings = new JPanel(new GridBagLayout());
        socksAuthSettings.setBorder(BorderFactory.createTitledBorder((Border) null));
        gridbag.gridx = 1; gridbag.gridy++; gridbag.gridwidth = 3;
        gridbag.fill = GridBagConstraints.HORIZONTAL; gridbag.weightx = 1;
        gridbag.insets.top = 5;
        appSettings.add(socksAuthSettings, DialogUtil.px(gridbag));

        // The non-proxy label takes row 5 in column 0, and its field spans columns 1 to 3 beside
        // it.
        JLabel nonProxyLabel = new JLabel(Msg.msg("proxies.nonProxyHosts"));
        gridbag.gridx = 0; gridbag.gridy++; gridbag.gridwidth = 1;
        gridbag.fill = GridBagConstraints.NONE; gridbag.weightx = 0;
        gridbag.anchor = GridBagConstraints.EAST;
        gridbag.insets.top = 10;
        appSettings.add(nonProxyLabel, DialogUtil.px(gridbag));

        nonProxyField = new JTextField(30);
        gridbag.gridx++; gridbag.gridwidth = 3;
        gridbag.fill = GridBagConstraints.HORIZONTAL; gridbag.weightx = 1;
        gridbag.anchor = GridBagConstraints.WEST;
        appSettings.add(nonProxyField, DialogUtil.px(gridbag));

        HintLabel nonProxyHelp = new HintLabel(
            Msg.msg("proxies.nonProxyHostsHelp"));
        // The help hint goes on row 6, under the non-proxy field, reusing its three-column span.
        gridbag.gridx = 1; gridbag.gridy++;
        gridbag.insets.top = 1; gridbag.insets.bottom = 10;
        appSettings.add(nonProxyHelp, DialogUtil.px(gridbag));

        // ---

        gridbag = new GridBagConstraints();
        gridbag.insets.top = 5;
        gridbag.insets.left = 5;
        gridbag.insets.right = 5;

        socksAuthToggle = new JCheckBox(
            Msg.msg("proxies.authenticateSocksUser"));
        socksAuthToggle.setActionCommand("toggleSocksAuth");
        socksAuthToggle.addActionListener(toggleListener);
        // The checkbox spans both columns; the user and password rows below use one column each.
        gridbag.gridx = 0; gridbag.gridy = 0; gridbag.gridwidth = 2;
        gridbag.anchor = GridBagConstraints.WEST;
        socksAuthSettings.add(socksAuthToggle, DialogUtil.px(gridbag));

        JLabel socksUserLabel = new JLabel(Msg.msg("proxies.socksUser"));
        gridbag.gridx = 0; gridbag.gridy++; gridbag.gridwidth = 1;
        gridbag.anchor = GridBagConstraints.EAST; gridbag.insets.right = 0;
        socksAuthSettings.add(socksUserLabel, DialogUtil.px(gridbag));

        socksUserField = new JTextField(15);
        gridbag.gridx++;
        gridbag.fill = GridBagConstraints.HORIZONTAL; gridbag.weightx = 1;
        gridbag.anchor = GridBagConstraints.WEST; gridbag.insets.right = 5;
        socksAuthSettings.add(socksUserField, DialogUtil.px(gridbag));

        JLabel socksPasswordLabel = new JLabel(Msg.msg("proxies.socksPassword"));
        gridbag.gridx = 0; gridbag.gridy++;
        gridbag.fill = GridBagConstraints.NONE; gridbag.weightx = 0;
        gridbag.anchor = GridBagConstraints.EAST; gridbag.insets.right = 0;
        // Only the last row gets a bottom inset, and it carries over to the password field.
        gridbag.insets.bottom = 5;
        socksAuthSettings.add(socksPasswordLabel, DialogUtil.px(gridbag));

        socksPasswordField = new JPasswordField(15);
        gridbag.gridx++;
        gridbag.fill = GridBagConstraints.HORIZONTAL; gridbag.weightx = 1;
        gridbag.anchor = GridBagConstraints.WEST; gridbag.insets.right = 5;
        socksAuthSettings.add(socksPasswordField, DialogUtil.px(gridbag));

        return pane;
    }

    /**
     * Host, port and non-proxy fields are editable only in the application mode, but the SOCKS
     * checkbox stays enabled in the system mode too; toggleSocksAuth runs last so the credential
     * fields follow the updated checkbox.
     */
    private void toggleSettings() {
        boolean enable = applicationSettings.isSelected();
        for (int i = 0; i < hostFields.length; ++i) {
            hostFields[i].setEnabled(enable);
        }
        for (int i = 0; i < portFields.length; ++i) {
            portFields[i].setEnabled(enable);
        }
        nonProxyField.setEnabled(enable);

        socksAuthToggle.setEnabled(!noSettings.isSelected());
        toggleSocksAuth();
    }

    private void toggleSocksAuth() {
        // The checkbox keeps its ticked state while it is disabled, so the "none" test is needed
        // here as well.
        boolean enable = !noSettings.isSelected() && socksAuthToggle.isSelected();
        socksUserField.setEnabled(enable);
        socksPasswordField.setEnabled(enable);
    }

    /**
     * Gives focus to the system button when it is enabled, otherwise to the "no proxy" button.
     */
    public void focusPane() {
        if (systemSettings.isEnabled()) {
            systemSettings.requestFocus();
        } else {
            noSettings.requestFocus();
        }
    }

    /**
     * The three setSelected calls fire no action events, so enablement is refreshed by the
     * explicit toggleSettings call at the end.
     */
    public void fillPane(Preferences prefs) {
        String settings = ProxyUtil.getProxySettings(prefs);
        systemSettings.setSelected("system".equals(settings));
        noSettings.setSelected("none".equals(settings));
        applicationSettings.setSelected("application".equals(settings));

        // ---

        for (int i = 0; i < PROXY_PROTOCOL_COUNT; ++i) {
            // E.g. "SOCKS" gives "socksProxy", then "socksProxyHost" and "socksProxyPort", the
            // keys ProxyUtil.configureProxies reads.
            String key = PROXY_PROTOCOLS[i].toLowerCase() + "Proxy";

            String host = prefs.getString(key + "Host", "");
            hostFields[i].setText(host);

            // Reads the port with the range 1 to 65535 and the protocol's default, e.g. 1080 for
            // SOCKS.
            int port = prefs.getInt(key + "Port", 1, 65535,
                                    PROXY_DEFAULT_PORTS[i]);
            portFields[i].setText(Integer.toString(port));
        }

        // ---

        boolean socksAuth = prefs.getBoolean("socksProxyAuthentication", false);
        socksAuthToggle.setSelected(socksAuth);

        // The default SOCKS user is the user.name system property, or empty if that is unset; it
        // is used only when no "socksUser" is stored.
        String user = System.getProperty("user.name");
        if (user == null) {
            user = "";
        }
        String socksUser = prefs.getString("socksUser", user);
        socksUserField.setText(socksUser);

        // The password is stored escaped; an empty value skips decoding, and a value that
        // unescapePassword cannot decode (null) shows as an empty field.
        String socksPassword = prefs.getString("socksPassword", "");
        if (socksPassword.length() > 0) {
            socksPassword = PasswordUtil.unescapePassword(socksPassword);
            if (socksPassword == null) {
                socksPassword = "";
            }
        }
        socksPasswordField.setText(socksPassword);

        // ---

        String[] nonProxyHosts = prefs.getStrings("nonProxyHosts",
                                                  NO_PROXY_HOSTS_DEFAULT);
        // The list is shown joined by single spaces; validatePane splits it back with
        // StringUtil.split.
        nonProxyField.setText(StringUtil.join(' ', nonProxyHosts));

        toggleSettings();
    }

    /**
     * Only the application mode is strict: a rejected host, port or non-proxy entry is flagged
     * with badField and returns false. In the other modes a rejected host is stored as empty, a
     * rejected port falls back to its default and a rejected entry is dropped.
     */
    public boolean validatePane(Preferences prefs) {
        boolean strict = false;

        String settings = null;
        if (systemSettings.isSelected()) {
            settings = "system";
        } else if (noSettings.isSelected()) {
            settings = "none";
        } else {
            settings = "application";
            strict = true;
        }
        prefs.putString("proxySettings", settings);

        // Records whether any protocol row has a non-blank host; the strict mode requires at least
        // one.
        boolean valid = false;
        for (int i = 0; i < PROXY_PROTOCOL_COUNT; ++i) {
            String key = PROXY_PROTOCOLS[i].toLowerCase() + "Proxy";

            String host = hostFields[i].getText().trim();
            // A blank host clears that protocol and resets its stored port to the default, so it
            // does not count toward valid.
            if (host.length() == 0) {
                prefs.putString(key + "Host", "");
                prefs.putInt(key + "Port", PROXY_DEFAULT_PORTS[i]);
                continue;
            }

            host = checkHost(host, false);
            if (host == null) {
                if (strict) {
                    badField(hostFields[i]);
                    return false;
                } else {
                    // Outside the strict mode the row still falls through, so its port is checked
                    // and stored and valid becomes true.
                    host = "";
                }
            }
            prefs.putString(key + "Host", host);

            // checkPort returns -1 for text that is not a number or lies outside 1 to 65535, e.g.
            // "0" or "70000"; outside the strict mode the SOCKS row then stores 1080.
            int port = checkPort(portFields[i].getText().trim());
            if (port <= 0) {
                if (strict) {
                    badField(portFields[i]);
                    return false;
                } else {
                    port = PROXY_DEFAULT_PORTS[i];
                }
            }
            prefs.putInt(key + "Port", port);

            valid = true;
        }
        // E.g. the application mode with all four hosts blank flags the HTTP host field.
        if (strict && !valid) {
            badField(hostFields[0]);
            return false;
        }

        // ---

        boolean socksAuth = socksAuthToggle.isSelected();
        prefs.putBoolean("socksProxyAuthentication", socksAuth);

        if (socksAuth) {
            String socksUser = socksUserField.getText().trim();
            if (socksUser.length() == 0) {
                badField(socksUserField);
                return false;
            }
            prefs.putString("socksUser", socksUser);

            // A non-empty password is escaped before storage; fillPane reverses this with
            // unescapePassword.
            String socksPassword = new String(socksPasswordField.getPassword());
            if (socksPassword.length() > 0) {
                socksPassword = PasswordUtil.escapePassword(socksPassword);
            }
            prefs.putString("socksPassword", socksPassword);
        } else {
            // Unticking clears the stored credentials, so the next fillPane shows the user.name
            // default.
            prefs.putString("socksUser", "");
            prefs.putString("socksPassword", "");
        }

        // ---

        String nonProxyText = nonProxyField.getText().trim();
        String[] nonProxyHosts = null;
        if (nonProxyText.length() == 0) {
            nonProxyHosts = new String[0];
        } else {
            String[] hosts = StringUtil.split(nonProxyText);
            // Accepted entries are compacted into neo, with len counting them, then copied into an
            // array of exact length; e.g. if the split yields "localhost", "a^b" and ".x.fr"
            // outside the strict mode, "localhost" and ".x.fr" are kept.
            String[] neo = new String[hosts.length];
            int len = 0;

            for (int i = 0; i < hosts.length; ++i) {
                String host = checkHost(hosts[i], true);
                if (host == null) {
                    if (strict) {
                        badField(nonProxyField);
                        return false;
                    }
                }
                if (host != null) {
                    neo[len++] = host;
                }
            }

            nonProxyHosts = new String[len];
            System.arraycopy(neo, 0, nonProxyHosts, 0, len);
        }

        prefs.putStrings("nonProxyHosts", nonProxyHosts);
        return true;
    }

    private static final String checkHost(String host, boolean nonHosts) {
        String uriHost;

        if (nonHosts) {
            // Ex.: "*.xyz.fr", ".xyz.fr".

            if (host.startsWith("*.")) {
                host = host.substring(1);
            }
            if (host.startsWith(".")) {
                uriHost = "www" + host;
            } else {
                uriHost = host;
            }
        } else {
            uriHost = host;
        }

        String result = null;
        try {
            // The URI is built only for its URISyntaxException; the object itself is not used.
            URI uri = new URI("http://" + uriHost + "/");
            result = host; // This is the original host, not uriHost.
        } catch (URISyntaxException e) {
            // Ignore.
        }

        return result;
    }

    /**
     * A parse failure leaves the result at -1, and the range check also maps 0 and negative values
     * to -1.
     */
    private static final int checkPort(String port) {
        int result = -1;

        try {
            result = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            // Ignore.
        }

        if (result <= 0 || result > 65535) {
            result = -1;
        }

        return result;
    }
}
