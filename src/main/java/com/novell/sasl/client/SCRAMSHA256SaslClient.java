package com.novell.sasl.client;

import com.vallerio.crypto.PQChatCrypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A SASL client for the SCRAM-SHA-256 mechanism. This mechanism can be used in SASL as
 * "SCRAM-SHA-256". It does not support any QOP other than "auth".
 */
public class SCRAMSHA256SaslClient implements SaslClient
{
	// Authorization name
	private String m_authorizationId = "";

	// Protocol
	private String m_protocol = "";

	// Server name
	private String m_serverName = "";

	// Property settings
	private Map m_props;

	// Callback handler
	private CallbackHandler m_cbh;

	// Connection states
	private final static int STATE_INITIAL = 0;
	/**
	 * States advance in this order: INITIAL, then DIGEST_RESPONSE_SENT once the client-first
	 * message is built, then VALID or INVALID after the server-first message. VALID stays in place
	 * until the server-final message is checked.
	 */
	private final static int STATE_DIGEST_RESPONSE_SENT = 1;
	private final static int STATE_VALID_SERVER_RESPONSE = 2;
	private final static int STATE_INVALID_SERVER_RESPONSE = 3;
	private final static int STATE_DISPOSED = 4;

	private int m_state;
	private String m_username = "";
	private String m_password = "";
	/**
	 * evaluateChallenge replaces this with a fresh upper-cased UUID in each exchange. The server
	 * nonce must begin with that value.
	 */
	private String m_clientNonce = UUID.randomUUID().toString();
	private String m_serverNonce = "";
	private byte[] m_serverSignature;
	private String m_clientFirstMessageBare;
	private int m_iterate = 4096;

	/**
	 * This header means no channel binding and no authorization identity. Its Base64 form "biws"
	 * is what the client-final "c=" attribute carries.
	 */
	private final static String gs2_header = "n,,";

	/**
	 * Constructor.
	 */
	private SCRAMSHA256SaslClient(String a_Authorization, String protocol, String serverName, Map props,
			CallbackHandler cbh)
	{
		m_authorizationId = a_Authorization;

		// Assigning the input fields.
		m_protocol = protocol;
		m_serverName = serverName;
		m_props = props;
		m_cbh = cbh;

		// Asigning the initial state.
		m_state = STATE_INITIAL;
	}

	/**
	 * Returns null if HmacSHA256 is unavailable or the key is rejected. computeHMACSHA256 uses the
	 * result without checking it.
	 */
	private static Mac createMac(byte[] key)
	{
		Mac mac;
		try
		{
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));

		} catch (NoSuchAlgorithmException | InvalidKeyException e)
		{
			return null;
		}

		return mac;
	}

	private static byte[] stringToBytesUTF8(String str)
	{
		try
		{
			return str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e1)
		{
			// Wrap in a RuntimeException so we play nicely with Android.
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Any non-ASCII byte becomes a replacement character, so a nonce holding one cannot match the
	 * client nonce.
	 */
	private static String byteToStringAscii(byte[] bytes)
	{
		try
		{
			return new String(bytes, "ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			// Wrap in a RuntimeException so we play nicely with Android.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both arrays must have the same length. Here each is a 32-byte HMAC-SHA-256 output.
	 */
	private static byte[] xorBytes(byte[] src, byte[] dest)
	{
		if (src.length != dest.length)
			throw new RuntimeException("Mismatched buffer sizes: " + src.length + ", " + dest.length);

		byte[] result = new byte[src.length];
		for (int i = 0; i < src.length; ++i)
		{
			result[i] = (byte) (src[i] ^ dest[i]);
		}

		return result;
	}

	private static byte[] computeSHA256(byte[] input)
	{
		MessageDigest digest;

		try
		{
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(input);
			return digest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	private static byte[] computeHMACSHA256(byte[] password, byte[] data)
	{
		Mac mac = createMac(password);
		mac.update(data);
		return mac.doFinal();
	}

	/**
	 * Returns an instance of <tt>SCRAMSHA256SaslClient</tt> (which implements
	 * <tt>SaslClient</tt>), configured with callback handler <tt>cbh</tt>.
	 * 
	 * @param a_Authorization
	 *            a <tt>String</tt> representing the authorization identity to use.
	 * @param protocol
	 *            the protocol for SCRAMSHA256SASL.
	 * @param serverName
	 *            the fully qualified host name of the server to
	 *            authenticate to.
	 * @param props
	 *            The set of properties used to select the QOP,
	 *            strength of encryption, and the usage of server authentication.
	 * @param cbh
	 *            A callback handler for obtaining the authentication
	 *            credentials.
	 * @return A new SCRAMSHA256SaslClient instance, or null if the properties or
	 *         the callback handler are not supported.
	 */
	public static SaslClient getClient(String a_Authorization, String protocol,
			String serverName, Map props, CallbackHandler cbh)
	{
		// A missing property is accepted. A qop other than "auth", or a server.authentication
		// other than "false", returns null.
		String qop = (String) props.get("javax.security.sasl.qop");
		props.get("javax.security.sasl.strength");
		String serverAuth = (String) props.get("javax.security.sasl.server.authentication");

		if (qop != null)
		{
			if (!"auth".equals(qop))
				return null;
		}

		if (serverAuth != null)
		{
			if (!"false".equals(serverAuth))
				return null;
		}

		if (cbh == null)
			return null;
		else
			return new SCRAMSHA256SaslClient(a_Authorization, protocol, serverName, props, cbh);
	}

	/**
	 * Determines whether this mechanism has an optional initial response. Returns
	 * true, this mechanism sends an initial response.
	 */
	public boolean hasInitialResponse()
	{
		return true;
	}

	/**
	 * Determines whether the authentication exchange has completed.
	 * 
	 * @return true if the authentication exchange has completed; false otherwise.
	 */
	public boolean isComplete()
	{
		// VALID counts as complete, but evaluateChallenge still accepts the server-final message
		// in that state.
		return (m_state == STATE_VALID_SERVER_RESPONSE || m_state == STATE_INVALID_SERVER_RESPONSE
				|| m_state == STATE_DISPOSED);
	}

	/**
	 * Not supported, since this mechanism negotiates neither integrity nor privacy.
	 * 
	 * @exception IllegalStateException
	 *                always.
	 */
	public byte[] unwrap(byte[] incoming, int offset, int len)
	{
		throw new IllegalStateException("unwrap: QOP has neither integrity nor privacy>");
	}

	/**
	 * Not supported, since this mechanism negotiates neither integrity nor privacy.
	 * 
	 * @exception IllegalStateException
	 *                always.
	 */
	public byte[] wrap(byte[] outgoing, int offset, int len)
	{
		throw new IllegalStateException("wrap: QOP has neither integrity nor privacy>");
	}

	/**
	 * Retrieves the negotiated property. This method can be called only after a
	 * valid server response has been received; otherwise, an
	 * <tt>IllegalStateException</tt> is thrown.
	 * 
	 * @return the negotiated property
	 * @exception IllegalStateException
	 *                if invoked where the authentication exchange has not completed.
	 */
	public Object getNegotiatedProperty(String propName)
	{
		if (m_state != STATE_VALID_SERVER_RESPONSE)
			throw new IllegalStateException("getNegotiatedProperty: authentication exchange not complete.");

		return ("javax.security.sasl.qop".equals(propName))
			? "auth"
			: null;
	}

	/**
	 * Marks this client as disposed. This method is idempotent.
	 */
	public void dispose()
	{
		if (m_state != STATE_DISPOSED)
		{
			m_state = STATE_DISPOSED;
		}
	}

	/**
	 * Evaluates the challenge data and generates a response.
	 * 
	 * @param response
	 *            the challenge sent from the server
	 * @return the response to send to the server, or null if the server
	 *         challenge could not be processed.
	 * @exception SaslException
	 *                if an error occurred while processing the challenge or
	 *                generating a response.
	 */
	public byte[] evaluateChallenge(byte[] response) throws SaslException
	{
		byte[] result = null;

		switch (m_state)
		{
		// The exchange opens with an empty challenge, because this mechanism sends an initial
		// response. Any non-empty array is rejected.
		case STATE_INITIAL:

			// Check the length
			if (response.length != 0)
				throw new SaslException("response = byte[0]");

			try
			{
				result = createDigestResponse(response).getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new SaslException("UTF-8 encoding not suppported by platform", ex);
			}

			// Update the client state.
			m_state = STATE_DIGEST_RESPONSE_SENT;

			break;

		case STATE_DIGEST_RESPONSE_SENT:
			try
			{
				// Checking the server message.
				if ((result = checkServerResponse(response)) == null)
				{
					// Update the client state.
					m_state = STATE_INVALID_SERVER_RESPONSE;
				}
				else
				{
					// Update the client state.
					m_state = STATE_VALID_SERVER_RESPONSE;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		// MessageDigest.isEqual compares the whole arrays. A match leaves the state VALID and
		// returns null, since nothing follows the server-final message.
		case STATE_VALID_SERVER_RESPONSE:
			// The server's final message, given as a challenge: its signature must be the one
			// computed with the client proof, else the server does not know the password.
			String serverFinal = byteToStringAscii(response);
			if (serverFinal.startsWith("v=") && MessageDigest.isEqual(m_serverSignature, StringUtils.decodeBase64(serverFinal.substring(2))))
				break;
			m_state = STATE_INVALID_SERVER_RESPONSE;
			throw new SaslException("Server signature did not match: " + serverFinal);
		case STATE_INVALID_SERVER_RESPONSE:
			throw new SaslException("Authentication sequence is complete");
		case STATE_DISPOSED:
			throw new SaslException("Client has been disposed");
		default:
			throw new SaslException("Unknown client state.");
		}

		return result;
	}

	/**
	 * Creates the client-first message. Uses the callback handler to obtain the
	 * user name and password.
	 * 
	 * @return The client-first message to submit to the server.
	 * @exception SaslException
	 *                If the callbacks fail or no user name was specified.
	 */
	private String createDigestResponse(byte[] a_Challenge) throws SaslException
	{
		// Index 0 holds the password and index 1 the name. The authorization id, when set, is
		// offered as the default name.
		Callback[] callbacks = new Callback[2];

		// Setup the callbacks.
		callbacks[0] = new PasswordCallback("Password", false);

		if (m_authorizationId == null || m_authorizationId.length() == 0)
		{
			callbacks[1] = new NameCallback("Name");
		}
		else
		{
			callbacks[1] = new NameCallback("Name", m_authorizationId);
		}

		try
		{
			m_cbh.handle(callbacks);
		}
		catch (UnsupportedCallbackException e)
		{
			throw new SaslException("Handler does not support necessary callbacks", e);
		}
		catch (IOException e)
		{
			throw new SaslException("IO exception in CallbackHandler.", e);
		}

		m_username = ((NameCallback) callbacks[1]).getName();

		// The handler may leave the name unset and rely on the default. Only when both are null is
		// the exchange refused.
		if (m_username == null)
			// ask for canonical user name
			m_username = ((NameCallback) callbacks[1]).getDefaultName();

		if (m_username == null)
		{
			throw new SaslException("No user name was specified.");
		}

		char password[] = ((PasswordCallback) callbacks[0]).getPassword();
		m_password = new String(password);
		// A UUID string holds only hex digits and hyphens. It never contains a comma, so splitting
		// the server message on commas stays valid.
		m_clientNonce = UUID.randomUUID().toString().toUpperCase();
		// '=' must be escaped before ','. Otherwise "=2C" would become "=3D2C". For example, "a,b"
		// becomes "a=2Cb" and "a=b" becomes "a=3Db".
		m_clientFirstMessageBare = "n=" + m_username.replace("=", "=3D").replace(",", "=2C") + ",r=" + m_clientNonce;
		return gs2_header + m_clientFirstMessageBare;
	}

	/**
	 * Splits on every comma and reads the parts strictly in order. Attributes after the third one
	 * are ignored.
	 */
	static class Tokenizer
	{
		String originalString;
		String[] parts;
		int index;

		public Tokenizer(String originalString)
		{
			this.originalString = originalString;
			this.parts = originalString.split(",");
			this.index = 0;
		}

		public String getNext() throws SaslException
		{
			if (this.index >= this.parts.length)
			{
				throw new SaslException("Unexpected end of challenge string: " + this.originalString);
			}
			
			return this.parts[this.index++];
		}
	}

	byte[] checkServerResponse(byte[] a_ServerInit) throws SaslException
	{
		String serverInit = byteToStringAscii(a_ServerInit);

		Tokenizer tok = new Tokenizer(serverInit);
		
		// The server-first message must be r=, s=, i= in that order. A leading mandatory extension
		// ("m") is refused before the r= check.
		this.m_serverNonce = tok.getNext();
		String salt = tok.getNext();
		String iterations = tok.getNext();

		if (this.m_serverNonce.startsWith("m"))
		{
			throw new SaslException("Unexpected SCRAM extension: " + serverInit);
		}

		if (!this.m_serverNonce.startsWith("r="))
		{
			throw new SaslException("Unexpected SCRAM string: " + serverInit);
		}
		
		this.m_serverNonce = this.m_serverNonce.substring(2);

		// The server nonce must extend the client nonce. The combined value is what the
		// client-final message echoes.
		if (!this.m_serverNonce.startsWith(this.m_clientNonce))
		{
			throw new SaslException("Server nonce didn't begin with client nonce: " + serverInit);
		}
		
		if (!salt.startsWith("s="))
		{
			throw new SaslException("Unexpected SCRAM string: " + serverInit);
		}
		
		byte[] saltBytes = StringUtils.decodeBase64(salt.substring(2));

		if (!iterations.startsWith("i="))
		{
			throw new SaslException("Unexpected SCRAM string: " + serverInit);
		}
		
		String iterationStr = iterations.substring(2);
		int iterate;
		
		try
		{
			iterate = Integer.parseInt(iterationStr);
		}
		catch (NumberFormatException e)
		{
			throw new SaslException("Couldn't parse iteration count: " + serverInit);
		}
		
		// Counts above 65536 are refused. Smaller values, including zero or negative ones, pass on
		// unchanged.
		if (iterate > 65536)
		{
			throw new SaslException("Unreasonably large iteration count");
		}

		// This is for use later (salted password, client key)
		String clientFinalMessageWithoutProof = "c=" + StringUtils.encodeBase64(gs2_header.getBytes()) + ",r=" + this.m_serverNonce;

		// The password is encoded as UTF-8 before hashing.
		byte[] saltedPassword = PQChatCrypto.SCRAMIterativeHash(stringToBytesUTF8(this.m_password), saltBytes, iterate);
		byte[] clientKey = computeHMACSHA256(saltedPassword, "Client Key".getBytes());
		byte[] storedKey = computeSHA256(clientKey);

		// The order client-first-bare, server-first (exactly as received),
		// client-final-without-proof must match the server's own. Any difference changes both
		// signatures.
		String authMessage = this.m_clientFirstMessageBare + "," + serverInit + "," + clientFinalMessageWithoutProof;

		byte[] clientSignature = computeHMACSHA256(storedKey, authMessage.getBytes());
		// The server XORs the proof with its own client signature to recover ClientKey. It then
		// compares SHA-256 of that key with StoredKey.
		byte[] clientProof = xorBytes(clientKey, clientSignature);

		byte[] serverKey = computeHMACSHA256(saltedPassword, "Server Key".getBytes());
		// Kept for the "v=" check on the server-final message.
		this.m_serverSignature = computeHMACSHA256(serverKey, authMessage.getBytes());

		return (clientFinalMessageWithoutProof + ",p=" + StringUtils.encodeBase64(clientProof)).getBytes();
	}

	/**
	 * Returns the IANA-registered mechanism name of this SaslClient.
	 * 
	 * @return a non-null string representing the IANA-registered mechanism name.
	 */
	public String getMechanismName()
	{
		return "SCRAM-SHA-256";
	}
}
