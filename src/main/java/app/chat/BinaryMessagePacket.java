package app.chat;

public final class BinaryMessagePacket extends BaseValue {
  private int type;
  private int sequenceId;
  private byte[] data;

  BinaryMessagePacket() {
  }

  @Override
  final BaseValue newInstance() {
    return new BinaryMessagePacket();
  }

  @Override
  final void readFrom(DataReader r) throws WireParseException {
    this.type = r.readByte();
    this.sequenceId = r.readByte();
    this.data = r.readBytes();
  }

  @Override
  final String describe() {
    StringBuffer b = new StringBuffer();
    b.append(type);
    b.append(" ");
    b.append(sequenceId);
    b.append(" ");
    b.append(CodecUtil.Base64Codec.encode(data));
    return b.toString();
  }

  @Override
  final void writeTo(BufferWriter b, WriteContext c, boolean canonical) {
    // each value is checked to fit in 8 bits and written as a single byte
    BufferWriter.checkRange(this.type, 8);
    b.ensureCapacity(1);
    b.data[b.position++] = (byte) this.type;
    BufferWriter.checkRange(this.sequenceId, 8);
    b.ensureCapacity(1);
    b.data[b.position++] = (byte) this.sequenceId;
    b.writeBytes(this.data);
  }
}
