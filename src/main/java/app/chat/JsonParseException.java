/*
 * Checked exception that carries a parse failure message along with its underlying JSONException
 * cause.
 */
package app.chat;

import org.json.JSONException;

public final class JsonParseException extends Exception {

	public JsonParseException(String string, JSONException e) {
		super(string, e);
	}
}
