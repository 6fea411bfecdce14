package com.obdelio.netutil;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.guiutil.PreferencesChangeEvent;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {
    private static final String[] PROPERTIES = {
        "java.net.useSystemProxies", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
        "https.proxyHost", "https.proxyPort", "ftp.proxyHost", "ftp.proxyPort",
        "ftp.nonProxyHosts", "socksProxyHost", "socksProxyPort",
        "java.net.socks.username", "java.net.socks.password"
    };
    private final Properties saved = new Properties();

    /**
     * ProxyUtil sets system properties: they are restored after each test.
     */
    @BeforeEach
    void saveProperties() {
        for (String key : PROPERTIES) {
            if (System.getProperty(key) != null) {
                saved.setProperty(key, System.getProperty(key));
            }
        }
    }

    @AfterEach
    void restoreProperties() {
        for (String key : PROPERTIES) {
            if (saved.getProperty(key) != null) {
                System.setProperty(key, saved.getProperty(key));
            } else {
                System.clearProperty(key);
            }
        }
    }

    @Test
    void proxyUtilAppliesPreferences(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("app.properties");
        Files.writeString(file,
            "proxySettings=application\n" +
            "httpProxyHost=proxy.example.com\nhttpProxyPort=3128\n" +
            "httpsProxyHost=secure.example.com\nhttpsProxyPort=0\n" +
            "nonProxyHosts=localhost .intra.example\n" +
            "socksProxyAuthentication=true\nsocksUser=sam\n" +
            "socksPassword=" + PasswordUtil.escapePassword("pa ss") + "\n");
        Properties loaded = ProxyUtil.configureProxies(file.toFile());
        assertEquals("sam", loaded.getProperty("socksUser"));
        assertNull(ProxyUtil.configureProxies(dir.resolve("missing").toFile()));
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));

        ProxyUtil.configureProxies(file.toFile());
        assertEquals("false", System.getProperty("java.net.useSystemProxies"));
        assertEquals("localhost|*.intra.example", System.getProperty("http.nonProxyHosts"));
        assertNull(System.getProperty("ftp.proxyHost"));
        assertEquals("sam", System.getProperty("java.net.socks.username"));
        assertEquals("pa ss", System.getProperty("java.net.socks.password"));

        assertEquals("HTTP proxy.example.com:3128",
                     String.valueOf(ProxyUtil.queryProxySelector("http", "www.example.org", 80)));
        // An out of range port gives the default one.
        assertEquals("HTTP secure.example.com:443",
                     String.valueOf(ProxyUtil.queryProxySelector("https", "www.example.org", 443)));
        assertNull(ProxyUtil.queryProxySelector("http", "host.intra.example", 80));
    }

    private static <T extends Component> List<T> all(Container container, Class<T> cls,
                                                     List<T> list) {
        for (Component child : container.getComponents()) {
            if (cls.isInstance(child)) {
                list.add(cls.cast(child));
            }
            if (child instanceof Container) {
                all((Container) child, cls, list);
            }
        }
        return list;
    }

    @Test
    void proxiesOptionsEditsPreferencesInDialog() throws Exception {
        assumeDisplay();
        ProxiesOptions sheet = new ProxiesOptions();
        List<PreferencesChangeEvent> events = new ArrayList<PreferencesChangeEvent>();
        Preferences prefs = new Preferences();

        // Text fields: host and port of HTTP, HTTPS, FTP, SOCKS, then SOCKS user,
        // SOCKS password and hosts without proxy.
        whenShowing("Preferences", w -> {
            List<JRadioButton> radios = all(w, JRadioButton.class, new ArrayList<>());
            List<JTextField> fields = all(w, JTextField.class, new ArrayList<>());
            assertTrue(radios.get(1).isSelected());
            assertFalse(fields.get(0).isEnabled());
            assertEquals("localhost 127.0.0.1", fields.get(10).getText());

            radios.get(2).doClick();
            assertTrue(fields.get(0).isEnabled());
            click(w, "OK"); // No host.
            assertTrue(w.isShowing());
            fields.get(0).setText("proxy.example.com");
            fields.get(1).setText("99999");
            click(w, "OK");
            assertTrue(w.isShowing());
            fields.get(1).setText("3128");
            fields.get(10).setText("localhost *.intra.example");
            all(w, JCheckBox.class, new ArrayList<>()).get(0).doClick();
            fields.get(8).setText("sam");
            fields.get(9).setText("pa ss");
            click(w, "OK");
        });
        onEDT(() -> {
            PreferencesEditorDialog dialog = new PreferencesEditorDialog(null, "Preferences");
            dialog.getPreferencesEditor().addSheet(sheet, null);
            dialog.getPreferencesEditor().addPreferencesChangeListener(events::add);
            dialog.edit(prefs);
            return null;
        });
        assertEquals(1, events.size());
        events.get(0).mergeChanges();
        assertEquals("application", prefs.getString("proxySettings", null));
        assertEquals(3128, prefs.getInt("httpProxyPort", 1, 65535, 0));
        assertEquals("pa ss", PasswordUtil.unescapePassword(prefs.getString("socksPassword", "")));

        // Shown again as saved.
        whenShowing("Preferences", w -> {
            List<JTextField> fields = all(w, JTextField.class, new ArrayList<>());
            assertEquals("proxy.example.com", fields.get(0).getText());
            assertEquals("pa ss", new String(((JPasswordField) fields.get(9)).getPassword()));
            assertEquals("localhost .intra.example", fields.get(10).getText());
            click(w, "Cancel");
        });
        onEDT(() -> {
            PreferencesEditorDialog dialog = new PreferencesEditorDialog(null, "Preferences");
            dialog.getPreferencesEditor().addSheet(sheet, null);
            dialog.edit(prefs);
            return null;
        });

        ProxyUtil.configureProxies(prefs);
        assertEquals("HTTP proxy.example.com:3128",
                     String.valueOf(ProxyUtil.queryProxySelector("http", "www.example.org", 80)));
        assertNull(ProxyUtil.queryProxySelector("http", "a.intra.example", 80));
    }
}
