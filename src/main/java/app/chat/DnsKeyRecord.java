package app.chat;

public final class DnsKeyRecord extends BaseValue {

    private int flags;
    private int proto;
    private int alg;
    private byte[] key;

    DnsKeyRecord() { }

    @Override
    final BaseValue newEmptyRecord() {
        return new DnsKeyRecord();
    }

    /**
     * Wire order: flags (8 bits), protocol (8 bits), algorithm (16 bits), key length (8 bits),
     * then the key. The key is therefore at most 255 bytes.
     */
    @Override
    final void parseRdata(DataReader reader) throws WireParseException {
        flags = reader.readU8();
        proto = reader.readU8();
        alg = reader.readU16();
        int keylen = reader.readU8();
        if (keylen > 0) {
            key = reader.readBytes(keylen);
        } else {
            // A zero-length key is held as null. It is written back as length 0 and shown as "-",
            // so an empty key and an absent key round-trip the same way.
            key = null;
        }
    }

    @Override
    final void writeRdata(BufferWriter writer, WriteContext context, boolean canonical) {
        writer.writeU8(flags);
        writer.writeU8(proto);
        writer.writeU16(alg);
        // The key length goes out as one byte, matching parseRdata.
        if (key != null) {
            writer.writeU8(key.length);
            writer.writeBytes(key);
        } else {
            writer.writeU8(0);
        }
    }

    /** Converts the BaseValue's RDATA to a String */
    @Override
    final String rdataToString() {
        StringBuffer stringVal = new StringBuffer();
        stringVal.append(flags);
        stringVal.append(' ');
        stringVal.append(proto);
        stringVal.append(' ');
        stringVal.append(alg);
        stringVal.append(' ');
        if (key == null) {
            stringVal.append('-');
        } else {
            stringVal.append(CodecUtil.Base64Codec.encode(key));
        }
        return stringVal.toString();
    }

}
