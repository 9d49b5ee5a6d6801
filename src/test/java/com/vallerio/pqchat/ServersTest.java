package com.vallerio.pqchat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.sasl.client.SCRAMSHA256SaslClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPTCPConnection;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.TlsSocketFactory;

/** The XMPP transport as the app sets it up (ConnectTask): TLS from the first byte, SCRAM-SHA-256. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /** A port that does not speak TLS at once (Prosody's STARTTLS port) is not reached. */
    @Test
    public void plainPortIsRefused() throws Exception {
        Servers.start();
        // The socket factory starts TLS at once, so a port expecting plain XMPP first cannot
        // complete the connection.
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 15222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setSocketFactory(new TlsSocketFactory());
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        // 3 s rather than the 30 s default from Servers.start keeps the expected failure short.
        connection.setPacketReplyTimeout(3000);
        try {
            // Any exception is accepted here; only the isConnected check below decides the test.
            connection.connect();
        } catch (Exception expected) {
        }
        assertFalse(connection.isConnected());
    }

    /**
     * The app's login went over TLS from the first byte, with its own SCRAM-SHA-256 client (SignUpTest
     * calls it once XmppManager's connect and login tasks have logged in).
     */
    static void assertTlsAndScram(org.jivesoftware.smack.tcp.XMPPTCPConnection connection) throws Exception {
        // Private Smack members are read by name. If a Smack release renames socket,
        // getSASLAuthentication, currentMechanism or sc, this throws NoSuchFieldException or
        // NoSuchMethodException instead of failing an assertion.
        Class<?> tcp = org.jivesoftware.smack.tcp.XMPPTCPConnection.class;
        assertTrue(field(tcp, connection, "socket") instanceof SSLSocket);
        Method sasl = tcp.getDeclaredMethod("getSASLAuthentication");
        sasl.setAccessible(true);
        Object mechanism = field(SASLAuthentication.class, sasl.invoke(connection), "currentMechanism");
        // The SASL client must be SCRAMSHA256SaslClient: any other mechanism, even one that logs
        // in, fails here.
        assertTrue(field(SASLMechanism.class, mechanism, "sc") instanceof SCRAMSHA256SaslClient);
    }

    /**
     * getDeclaredField looks only at type itself, not its superclasses, so type must be the class
     * that declares name.
     */
    private static Object field(Class<?> type, Object of, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }
}
