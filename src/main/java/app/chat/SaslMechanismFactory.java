/*
 * Offers only SCRAM-SHA-256: getMechanismNames always lists that one name, and createSaslClient
 * builds a client only when the caller's list contains it.
 */
package app.chat;

import com.novell.sasl.client.SCRAMSHA256SaslClient;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * SASL client factory for the one mechanism the XMPP login uses, SCRAM-SHA-256 (the platform has
 * no SCRAM client); LoginSubmitHandler.createSaslClient asks it.
 */
public final class SaslMechanismFactory implements SaslClientFactory {
    private static final String SCRAM_SHA_256 = "SCRAM-SHA-256";

    @Override
    public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        // A null list gives null, the same as a list without the mechanism.
        if (mechanisms != null) {
            // The order of the list does not matter; the first match returns at once.
            for (String mechanism : mechanisms) {
                if (SCRAM_SHA_256.equals(mechanism)) {
                    return SCRAMSHA256SaslClient.getClient(authorizationId, protocol, serverName, props, cbh);
                }
            }
        }
        // Under the SaslClientFactory contract, null means this factory cannot serve any of the
        // mechanisms asked for.
        return null;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
        // props is ignored; the answer is the same for every caller.
        return new String[] { SCRAM_SHA_256 };
    }
}
