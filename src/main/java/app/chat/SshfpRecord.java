package app.chat;

/**
 * SSHFP record data: the key's algorithm and the digest type, one byte each, then the
 * fingerprint.
 */
public final class SshfpRecord extends BaseValue {
  private int algorithm;
  private int digestType;
  private byte[] fingerprint;

  SshfpRecord() {
  }

  @Override
  final BaseValue newInstance() {
    return new SshfpRecord();
  }

  @Override
  final void readFrom(DataReader r) throws WireParseException {
    this.algorithm = r.readByte();
    this.digestType = r.readByte();
    this.fingerprint = r.readBytes();
  }

  @Override
  final String describe() {
    StringBuffer b = new StringBuffer();
    // The text form is the algorithm, the digest type and the Base64 fingerprint, space-separated,
    // for example "1 2 " followed by the Base64 text.
    b.append(algorithm);
    b.append(" ");
    b.append(digestType);
    b.append(" ");
    b.append(CodecUtil.Base64Codec.encode(fingerprint));
    return b.toString();
  }

  @Override
  final void writeTo(BufferWriter b, WriteContext c, boolean canonical) {
    // each value is checked to fit in 8 bits and written as a single byte
    BufferWriter.checkRange(this.algorithm, 8);
    // Capacity is ensured before each direct write into data, because position may already be at
    // the end of the buffer.
    b.ensureCapacity(1);
    b.data[b.position++] = (byte) this.algorithm;
    BufferWriter.checkRange(this.digestType, 8);
    b.ensureCapacity(1);
    b.data[b.position++] = (byte) this.digestType;
    b.writeBytes(this.fingerprint);
  }
}
