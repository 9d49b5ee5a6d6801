/*
 * Holds an option of any type as raw bytes: reading takes all remaining input, writing emits the
 * same bytes, and the text form shows them encoded between angle brackets.
 */
package app.chat;

public class GenericOption extends OptionBase {
    private byte[] payload;

    GenericOption(int type) {
        super(type);
    }

    @Override
    final void readFrom(DataReader in) {
        this.payload = in.readRemainingBytes();
    }

    @Override
    final void writeTo(BufferWriter out) {
        out.writeByteArray(this.payload);
    }

    @Override
    final String formatText() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(Codecs.ByteCodec.encode(this.payload)).append(">");
        return sb.toString();
    }
}
