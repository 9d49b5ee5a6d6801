package app.chat;

/**
 * A value holding a raw byte array, read and written as one length-framed field.
 */
public final class BytesValue extends BaseValue {

	private byte[] payload;

	BytesValue() {
	}

	@Override
	final BaseValue newInstance() {
		return new BytesValue();
	}

	@Override
	final void readFrom(DataReader reader) {
		this.payload = reader.readBytes();
	}

	@Override
	final String describe() {
		return formatBytes(this.payload);
	}

	@Override
	final void writeTo(BufferWriter writer, WriteContext context, boolean canonical) {
		// The context and canonical flag are not used for raw bytes.
		writer.writeBytes(this.payload);
	}
}
