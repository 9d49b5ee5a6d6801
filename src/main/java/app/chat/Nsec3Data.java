/*
 * NSEC3 record data. parseFrom reads two single-byte fields, a 16-bit field, a length-prefixed
 * optional salt, a length-prefixed next hash and a type bitmap, and writeTo writes the same fields
 * back in that order. rdataToString gives the text form, with the salt in hex and the next hash in
 * base32.
 */
package app.chat;

public final class Nsec3Data extends BaseValue
{
    /**
     * The base32 alphabet is the extended hex one, so encoded hashes sort in the same order as
     * their bytes.
     */
    private static final Base32Codec ALPHABET = new Base32Codec
        ("0123456789ABCDEFGHIJKLMNOPQRSTUV=");

    private int algorithm, flags, hashAlgorithm;
    private byte[] salt, nextHash;
    private TypeBitmap typeBitmap;

    Nsec3Data()
    {
    }

    @Override
    final BaseValue createEmpty()
    {
        return new Nsec3Data();
    }

    @Override
    final void parseFrom(DataReader reader) throws WireParseException
    {
        algorithm = reader.readUnsignedByte();
        flags = reader.readUnsignedByte();
        hashAlgorithm = reader.readUnsignedShort();

        int len = reader.readUnsignedByte();

        // A zero salt length is kept as null, which writeTo turns back into a 0 length byte and
        // rdataToString into '-'.
        if (len > 0)
        {
            salt = reader.readBytes(len);
        }
        else
        {
            salt = null;
        }

        len = reader.readUnsignedByte();
        // The hash length is a single unsigned byte, so the hash is at most 255 bytes.
        nextHash = reader.readBytes(len);
        typeBitmap = new TypeBitmap(reader);
    }

    @Override
    final void writeTo(BufferWriter writer, WriteContext ctx, boolean canonical)
    {
        writer.writeByte(algorithm);
        writer.writeByte(flags);
        writer.writeShort(hashAlgorithm);

        if (salt != null)
        {
            // The salt length is written as a single byte, matching the single byte parseFrom
            // reads.
            writer.writeByte(salt.length);
            writer.write(salt);
        }
        else
        {
            writer.writeByte(0);
        }

        writer.writeByte(nextHash.length);
        writer.write(nextHash);
        typeBitmap.writeTo(writer);
    }

    @Override
    final String rdataToString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(algorithm);
        sb.append(' ');
        sb.append(flags);
        sb.append(' ');
        sb.append(hashAlgorithm);
        sb.append(' ');

        if (salt == null)
        {
            sb.append('-');
        }
        else
        {
            sb.append(HexEncoder.encode(salt));
        }

        sb.append(' ');
        // With no salt the text so far reads like '1 0 10 - ' before the base32 hash.
        sb.append(ALPHABET.encode(nextHash));

        // When no types are set, the bitmap text and its leading space are left out.
        if (!typeBitmap.types.isEmpty())
        {
            sb.append(' ');
            sb.append(typeBitmap.toString());
        }

        return sb.toString();
    }
}
