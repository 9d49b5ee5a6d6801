/*
 * SASL mechanism advertised as SCRAM-SHA-256 that stores the credentials, builds a client for that
 * one mechanism and starts the exchange.
 */
package org.jivesoftware.smack.sasl;

import java.io.IOException;
import java.util.HashMap;

import javax.security.sasl.SaslException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;

import app.chat.LoginSubmitHandler;

/**
 * SASL SCRAM-SHA-256 SASLMechanism
 *
 */
public class SASLScramSHA256Mechanism extends SASLMechanism {

	public SASLScramSHA256Mechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "SCRAM-SHA-256";
	}

	/**
	 * The client comes from the app's own SASL lookup, since the platform has no SCRAM client.
	 */
	@Override
	public void authenticate(String username, String host, String serviceName, String password)
			throws IOException, SaslException, SmackException.NotConnectedException {
		// The fields are filled first, so they are set when the client is created with this
		// mechanism as its final argument and when authenticate() runs.
		this.authenticationId = username;
		this.password = password;
		this.hostname = host;
		sc = LoginSubmitHandler.createSaslClient(new String[] { getName() }, "xmpp", serviceName, new HashMap(), this);
		authenticate();
	}
}
