package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.SASLAuthentication;

/**
 * SASL SCRAM-SHA-256 SASLMechanism
 *
 */
public class SASLScramSHA256Mechanism extends SASLMechanism {

	public SASLScramSHA256Mechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	/**
	 * This name must match the mechanism name the server advertises.
	 */
	@Override
	protected String getName() {
		return "SCRAM-SHA-256";
	}
}
