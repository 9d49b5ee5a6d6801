/*
 * Wraps one string payload as a Smack packet extension. toXML puts it under key n in a JSON object
 * and emits that JSON, XML-escaped, as the text of a del element in the srd:cmd namespace.
 */
package app.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteCommandExtension implements PacketExtension {
    public String payload = null;

    public DeleteCommandExtension(String payload) {
        this.payload = payload;
    }

    @Override
    public final String getElementName() {
        return "del";
    }

    @Override
    public final String getNamespace() {
        return "srd:cmd";
    }

    @Override
    public final CharSequence toXML() {
        return buildXml();
    }

    private String buildXml() {
        try {
            JSONObject jo = new JSONObject();
            // A null payload removes the key, giving {}. For payload a<b the element text becomes
            // {&quot;n&quot;:&quot;a&lt;b&quot;}, with ampersand escaped first so later entities
            // are not escaped twice.
            jo.put("n", payload);
            // escape XML markup characters so the JSON text stays element content
            String xmlText = "<del xmlns='" + getNamespace() + "'>" + jo.toString()
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replaceAll("\"", "&quot;");
            return xmlText + "</del>";
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
