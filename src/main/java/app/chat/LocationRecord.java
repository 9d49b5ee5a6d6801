/*
 * Holds a location record as three length-prefixed text fields, latitude, longitude and altitude,
 * each kept as raw bytes. Reading parses latitude and longitude as decimals and turns any
 * out-of-range or unparsable value into a WireParseException, while altitude is stored without a
 * check. Writing puts the three byte arrays back in the same order, and the text form joins them
 * with spaces.
 */
package app.chat;

public final class LocationRecord extends BaseValue {
    private byte[] latitude;
    private byte[] longitude;
    private byte[] altitude;

    LocationRecord() {
    }

    @Override
    final BaseValue createEmpty() {
        return new LocationRecord();
    }

    @Override
    final void readFrom(DataReader din) throws WireParseException {
        this.latitude = din.readCountedString();
        this.longitude = din.readCountedString();
        this.altitude = din.readCountedString();
        // A non-numeric field makes parseDouble throw NumberFormatException, which is an
        // IllegalArgumentException, so it also becomes a WireParseException.
        try {
            double lat = Double.parseDouble(byteArrayToString(this.latitude, false));
            double lon = Double.parseDouble(byteArrayToString(this.longitude, false));
            // The bounds are inclusive: 90.0 passes and 90.5 fails.
            if (lat < -90.0d || lat > 90.0d) {
                throw new IllegalArgumentException(new StringBuffer().append("illegal longitude ").append(lat).toString());
            } else if (lon < -180.0d || lon > 180.0d) {
                throw new IllegalArgumentException(new StringBuffer().append("illegal latitude ").append(lon).toString());
            }
        } catch (IllegalArgumentException e) {
            throw new WireParseException(e.getMessage());
        }
    }

    @Override
    final String formatText() {
        StringBuffer sb = new StringBuffer();
        sb.append(byteArrayToString(this.latitude, true));
        sb.append(" ").append(byteArrayToString(this.longitude, true));
        sb.append(" ").append(byteArrayToString(this.altitude, true));
        return sb.toString();
    }

    @Override
    final void writeTo(BufferWriter bw, WriteContext context, boolean canonical) {
        bw.writeCountedString(this.latitude);
        bw.writeCountedString(this.longitude);
        bw.writeCountedString(this.altitude);
    }
}
