package app.chat;

public final class ProtoBuilder {
  private ProtoSource buffer;
  private String name;
  
  public ProtoBuilder() {
  }
  
  private ProtoBuilder(ProtoSource source, String packageName) { 
    buffer = source;
    if (packageName == null) throw new NullPointerException();
    name = packageName;
  }
  
  public ProtoBuilder(ProtoSource source, String packageName, byte padding) {
    this(source, packageName);
  }
}
