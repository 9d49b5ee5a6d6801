/*
 * Holds the fields shared by signature records, reads them from a wire reader, writes them back
 * and renders them as text. rrFromWire and rrToWire must keep the same field order and widths, or
 * records written here would not read back. Times travel as 32-bit second counts but are held as
 * Date objects in milliseconds. The multiline option switches the text form between one line and a
 * wrapped layout.
 */
package app.chat;

import java.util.Date;

/**
 * This class implements common functionality for signature records.
 */
abstract class SignatureRecord extends BaseValue {

	protected SignatureRecord () { };
						  
	private int labels;
	private long originalTtl;
	int typeCovered;
    private int algorithm, keyTag;
	private DomainName signer;
	private byte [] signature;
	/**
	 * Built from wire seconds times 1000 and turned back into seconds by dividing getTime by 1000,
	 * so sub-second parts never survive a round trip.
	 */
	private Date expiration, inception;

    @Override
    final void rrFromWire(DataReader dr) throws WireParseException {
		
		typeCovered = dr.readU16();
		algorithm = dr.readU8();
		labels = dr.readU8();
		originalTtl = dr.readU32();
		// A wire value of 2 seconds becomes Date(2000); rrToWire later writes 2000 / 1000 = 2
		// back.
		expiration = new Date(dr.readU32() * 1000);
		inception = new Date(dr.readU32() * 1000);
		keyTag = dr.readU16();
		signer = new DomainName(dr);
		signature = dr.readByteArray();
	}
	
    @Override
    final String rrToString() {
		StringBuffer sb = new StringBuffer();
		sb.append(TypeNames.nameOf(typeCovered));
		sb.append(" ");
		sb.append(algorithm);
		sb.append(" ");
		sb.append(labels);
		sb.append(" ");
		sb.append(originalTtl);
		sb.append(" ");
		// In multiline mode an opening parenthesis and a tab break the line before the dates, and
		// the signature is hex-formatted on its own tab-indented lines instead of one hex string.
		if (Options.check("multiline"))
			sb.append("(\n\t");
		sb.append(DateFormatter.format(expiration));
		sb.append(" ");
		sb.append(DateFormatter.format(inception));
		sb.append(" ");
		sb.append(keyTag);
		sb.append(" ");
		sb.append(signer);
		if (Options.check("multiline")) {
			sb.append("\n");
			sb.append(HexEncoder.formatString(signature, "\t", true));
		} else {
			sb.append(" ");
			sb.append(HexEncoder.encode(signature));
		}
		return sb.toString();
	}

    @Override
    final void rrToWire(BufferWriter buf, WriteContext c, boolean canonical) {
		buf.writeU16(typeCovered);
		// These two fields are one byte each on the wire. checkRange is called with 8 before the
		// cast because the byte cast keeps only the low 8 bits.
		BufferWriter.checkRange(algorithm, 8);
		buf.ensureCapacity(1);
		buf.data[buf.position++] = (byte) algorithm;
		BufferWriter.checkRange(labels, 8);
		buf.ensureCapacity(1);
		buf.data[buf.position++] = (byte) labels;
		buf.writeU32(originalTtl);
		buf.writeU32(expiration.getTime() / 1000);
		buf.writeU32(inception.getTime() / 1000);
		buf.writeU16(keyTag);
		// Canonical output uses the signer's canonical wire form. Otherwise toWire gets a null
		// second argument, which is the same parameter position that receives the write context
		// elsewhere.
		if (canonical)
			signer.toWireCanonical(buf);
		else
			signer.toWire(buf, null);
		buf.writeByteArray(signature);
	}
}
