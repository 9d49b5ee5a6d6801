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
     * Wire order: flags (16 bits), protocol (8 bits), algorithm (8 bits), then the key, which is
     * the rest of the RDATA and has no length of its own.
     */
    @Override
    final void parseRdata(DataReader reader) throws WireParseException {
        flags = reader.readU16();
        proto = reader.readU8();
        alg = reader.readU8();
        int keylen = reader.limit - reader.position;
        if (keylen > 0) {
            key = reader.readBytes(keylen);
        } else {
            // A zero-length key is held as null. It is written back as nothing and shown as "-",
            // so an empty key and an absent key round-trip the same way.
            key = null;
        }
    }

    @Override
    final void writeRdata(BufferWriter writer, WriteContext context, boolean canonical) {
        writer.writeU16(flags);
        writer.writeU8(proto);
        writer.writeU8(alg);
        // The key goes out whole and without a length, matching parseRdata.
        if (key != null) {
            writer.writeBytes(key);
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
