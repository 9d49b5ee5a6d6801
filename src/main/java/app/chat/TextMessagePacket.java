package app.chat;

public final class TextMessagePacket extends BaseValue {
  public int type;
  public int sequenceId;
  public int flags;
  public SignerName extra;

  TextMessagePacket() {
  }

  @Override
  final BaseValue newInstance() {
    return new TextMessagePacket();
  }

  @Override
  final void readFrom(DataReader r) throws WireParseException {
    this.type = r.readInt();
    this.sequenceId = r.readInt();
    this.flags = r.readInt();
    this.extra = new SignerName(r);
  }

  @Override
  final String describe() {
    StringBuffer b = new StringBuffer();
    b.append("" + type + " ");
    b.append("" + sequenceId + " ");
    b.append("" + flags + " ");
    b.append(extra);
    return b.toString();
  }

  @Override
  final void writeTo(BufferWriter b, WriteContext c, boolean recurse) {
    b.writeInt(this.type);
    b.writeInt(this.sequenceId);
    b.writeInt(this.flags);
    SignerName y = this.extra;
    if (recurse) {
      y.writeTo(b);
      return;
    }
    y.writeTo(b, null);
  }

  @Override
  public final SignerName getExtra() {
    return extra;
  }
}
