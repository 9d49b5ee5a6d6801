/*
 * Reads, writes and prints a record's RDATA made of precedence, gateway type and algorithm bytes,
 * a gateway whose form depends on the type, and an optional trailing key. newEmptyRecord gives a
 * blank instance for parseRdata to fill. rdataToString and writeRdata then switch on gatewayType
 * to cast the gateway, so the type and the gateway kept with it must agree.
 */
package app.chat;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IpsecKeyRecord extends BaseValue {

    private int precedence;
    private int gatewayType;
    private int algorithm;
    /**
     * Null for gateway type 0, an InetAddress for types 1 and 2, and a DomainName for type 3.
     */
    private Serializable gateway;
    private byte [] key;

    IpsecKeyRecord() { }

    @Override
    final BaseValue newEmptyRecord() {
        return new IpsecKeyRecord();
    }

    @Override
    final void parseRdata(DataReader reader) throws UnknownHostException, WireParseException {
        precedence = reader.readU8();
        gatewayType = reader.readU8();
        algorithm = reader.readU8();
        // Type 1 reads 4 address bytes, type 2 reads 16, and type 3 reads a domain name from the
        // reader. Any other type throws, so no other value reaches the print or write switches.
        switch (gatewayType) {
            case 0:
                gateway = null;
                break;
            case 1:
                gateway = InetAddress.getByAddress(reader.readBytes(4));
                break;
            case 2:
                gateway = InetAddress.getByAddress(reader.readBytes(16));
                break;
            case 3:
                gateway = new DomainName(reader);
                break;
            default:
                throw new WireParseException("invalid gateway type");
        }
        // The key runs to the end of the RDATA with no length of its own; when nothing is left,
        // key stays null and is neither printed nor written.
        if (reader.limit - reader.position > 0) {
            key = reader.readRemaining();
        }
    }

    /** Converts the BaseValue's RDATA to a String */
    @Override
    final String rdataToString() {
        StringBuffer stringVal = new StringBuffer();
        stringVal.append(precedence);
        stringVal.append(" ");
        stringVal.append(gatewayType);
        stringVal.append(" ");
        stringVal.append(algorithm);
        stringVal.append(" ");
        switch (gatewayType) {
            case 0:
                stringVal.append(".");
                break;
            case 1:
            case 2:
                stringVal.append(((InetAddress)gateway).getHostAddress());
                break;
            case 3:
                stringVal.append(gateway);
                break;
        }
        if (key != null) {
            stringVal.append(" ");
            stringVal.append(HexEncoder.encode(key));
        }
        return stringVal.toString();
    }

    @Override
    final void writeRdata(BufferWriter writer, WriteContext context, boolean canonical) {
        writer.writeU8(precedence);
        writer.writeU8(gatewayType);
        writer.writeU8(algorithm);
        switch (gatewayType) {
            case 0:
                break;
            case 1:
            case 2:
                writer.writeBytes(((InetAddress)gateway).getAddress());
                break;
            case 3:
                // The canonical form uses writeCanonicalTo; otherwise writeTo is given null in
                // place of the write context.
                if (canonical) {
                    ((DomainName)gateway).writeCanonicalTo(writer);
                } else {
                    ((DomainName)gateway).writeTo(writer, null);
                }
                break;
        }
        // The key goes out without a length, matching parseRdata, which takes all remaining bytes
        // as the key.
        if (key != null) {
            writer.writeBytes(key);
        }
    }

}
