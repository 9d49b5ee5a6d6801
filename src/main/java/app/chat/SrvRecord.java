/*
 * Holds the SRV fields and converts them between wire form (readFrom, writeTo) and text
 * (describe), keeping the same order: priority, weight, port, target.
 */
package app.chat;

/**
 * SRV record data: priority, weight and port, then the target host's name.
 */
public final class SrvRecord extends BaseValue {
  public int priority;
  public int weight;
  public int port;
  public DomainName target;

  SrvRecord() {
  }

  @Override
  final BaseValue newInstance() {
    return new SrvRecord();
  }

  @Override
  final void readFrom(DataReader r) throws WireParseException {
    this.priority = r.readInt();
    this.weight = r.readInt();
    this.port = r.readInt();
    this.target = new DomainName(r);
  }

  @Override
  final String describe() {
    StringBuffer b = new StringBuffer();
    // Gives space-separated text, for example priority 10, weight 5 and port 5222 become "10 5
    // 5222 " followed by the target.
    b.append("" + priority + " ");
    b.append("" + weight + " ");
    b.append("" + port + " ");
    b.append(target);
    return b.toString();
  }

  @Override
  final void writeTo(BufferWriter b, WriteContext c, boolean canonical) {
    b.writeInt(this.priority);
    b.writeInt(this.weight);
    b.writeInt(this.port);
    // The canonical flag chooses which DomainName writer gets the target; the three numbers before
    // it are written the same way in both cases.
    if (canonical) {
      this.target.writeTo(b);
      return;
    }
    this.target.writeTo(b, null);
  }

  @Override
  public final DomainName getExtra() {
    return target;
  }
}
