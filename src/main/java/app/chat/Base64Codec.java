package app.chat;

public final class Base64Codec {
    private static byte[] DECODE_TABLE;
    private static byte[] ENCODE_TABLE;

    static {
        // Indexes up to 254; byte values are signed, so negative input bytes cannot index these
        // tables.
        DECODE_TABLE = new byte[255];
        ENCODE_TABLE = new byte[64];

        // -1 marks bytes outside the alphabet; stripIllegal drops them.
        for (int c = 0; c < 255; c++) {
            DECODE_TABLE[c] = -1;
        }
        // Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51 and '0'-'9' to 52-61, with '+' 62 and '/' 63.
        for (int c = 90; c >= 65; c--) {
            DECODE_TABLE[c] = (byte) (c - 65);
        }
        for (int c = 122; c >= 97; c--) {
            DECODE_TABLE[c] = (byte) (c - 97 + 26);
        }
        for (int c = 57; c >= 48; c--) {
            DECODE_TABLE[c] = (byte) (c - 48 + 52);
        }
        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;

        // Fills ENCODE_TABLE as the inverse of DECODE_TABLE.
        byte upper = 0;
        do {
            ENCODE_TABLE[upper] = (byte) (65 + upper);
            upper = (byte) (upper + 1);
        } while (upper <= 25);


        byte lower = 26;
        byte letter = 0;
        do {
            ENCODE_TABLE[lower] = (byte) (97 + letter);
            lower = (byte) (lower + 1);
            letter++;
        } while (lower <= 51);

        byte digitIndex = 52;
        byte digit = 0;
        do {
            ENCODE_TABLE[digitIndex] = (byte) (digit + 48);
            digitIndex = (byte) (digitIndex + 1);
            digit = (byte) (digit + 1);
        } while (digitIndex <= 61);
        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }

    /**
     * Encodes a byte array into a BASE-64 encoded byte array
     *
     * @return a byte array containing BASE-64 encoded data
     */
    public static byte[] encode(byte[] theInputData) {
        return encodeBlocks(theInputData);
    }

    /**
     * Decodes a BASE-64 encoded byte array
     */
    public static byte[] decode(byte[] encodedData) {
        return decodeBlocks(encodedData);
    }

    /**
     * Turns an array of ordinary binary bytes into an array of BASE-64 characters.
     * The returned array will be larger than the original array.
     *
     * @param original The original data
     * @return a larger array of bytes with each byte representing 6 bits of the original.
     */
    private static byte[] encodeBlocks(byte[] original) {
        // E.g. 5 bytes: 40 bits is 1 full block with 16 bits left, giving 8 output chars ending in
        // one '='.
        int numberOfBits = original.length * 8;

        int remainingBits = numberOfBits % 24;
        int numberBlocks = numberOfBits / 24;

        // Output values
        byte realNumOfBytes = 4;
        int ofByte;

        // Round the output up to whole groups of 4 characters
        int encodedDataLength = (remainingBits != 0 ? (numberBlocks + 1) << 2 : numberBlocks << 2);

        // Output buffer
        byte[] encodedData = new byte[encodedDataLength];

        ofByte = 0;

        int block = 0;
        int position = 0;

        // Loop all 3 byte blocks
        for (block = 0; block < numberBlocks; ++block) {

            position = block * 3;
            byte byte1 = original[position];
            byte byte2 = original[position + 1];
            byte byte3 = original[position + 2];

            // Encode into 4 6 bit blocks

            byte val1 = (byte) (byte2 & 0x0f);
            byte val2 = (byte) (byte1 & 0x03);

            // The XOR clears the sign bits that the arithmetic shift copies in for negative bytes,
            // giving the unsigned top 6 bits.
            byte val3 = ((byte1 & (byte) 0x80) == 0 ? (byte) (byte1 >> 2) : (byte) ((byte1) >> 2 ^ (byte) 0xc0));
            byte val4 = ((byte2 & (byte) 0x80) == 0 ? (byte) (byte2 >> 4) : (byte) ((byte2) >> 4 ^ (byte) 0xf0));
            byte val5 = ((byte3 & (byte) 0x80) == 0 ? (byte) (byte3 >> 6) : (byte) ((byte3) >> 6 ^ (byte) 0xfc));

            // Calculate real bytes for encode table
            encodedData[ofByte] = ENCODE_TABLE[val3];
            encodedData[ofByte + 1] = ENCODE_TABLE[val2 << 4 | val4];
            encodedData[ofByte + 2] = ENCODE_TABLE[val1 << 2 | val5];
            encodedData[ofByte + 3] = ENCODE_TABLE[byte3 & 0x3f];

            ofByte = ofByte + realNumOfBytes;
        }

        position = block * 3;

        // Leftover 8 bits give 2 chars plus "=="; 16 bits give 3 chars plus "=".
        if (remainingBits == 8) {
            byte byte1 = original[position];

            // Shift into 2 6 bit blocks
            byte val1 = (byte) (byte1 & 0x03);
            byte val2 = ((byte1 & (byte) 0x80) == 0 ? (byte) (byte1 >> 2) : (byte) ((byte1) >> 2 ^ (byte) 0xc0));

            // Calulate real bytes for encode table
            encodedData[ofByte] = ENCODE_TABLE[val2];
            encodedData[ofByte + 1] = ENCODE_TABLE[val1 << 4];

            // Append equal characters
            encodedData[ofByte + 2] = (byte) '=';
            encodedData[ofByte + 3] = (byte) '=';
        } else if (remainingBits == 16) {
            byte byte1 = original[position];
            byte byte2 = original[position + 1];

            // Shift into 3 6 bit blocks
            byte val1 = (byte) (byte2 & 0x0f);
            byte val2 = (byte) (byte1 & 0x03);
            byte val3 = ((byte1 & (byte) 0x80) == 0 ? (byte) (byte1 >> 2) : (byte) ((byte1) >> 2 ^ (byte) 0xc0));
            byte val4 = ((byte2 & (byte) 0x80) == 0 ? (byte) (byte2 >> 4) : (byte) ((byte2) >> 4 ^ (byte) 0xf0));

            // Calculate real bytes for encode table
            encodedData[ofByte] = ENCODE_TABLE[val3];
            encodedData[ofByte + 1] = ENCODE_TABLE[val2 << 4 | val4];
            encodedData[ofByte + 2] = ENCODE_TABLE[val1 << 2];

            // Append equal character
            encodedData[ofByte + 3] = (byte) '=';

        }
        return encodedData;
    }

    /**
     * Input is stripped of non-alphabet bytes first; its length is then taken to be a multiple of
     * 4.
     */
    public static byte[] decodeBlocks(byte[] encoded) {
        int index = 0;

        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;
        byte byte4 = 0;

        byte val1 = 0;
        byte val2 = 0;
        byte val3 = 0;
        byte val4 = 0;
        byte val5 = 0;

        // Remove any illegal characters from the set
        encoded = stripIllegal(encoded);

        // Return no data for no data
        if (encoded.length == 0) {
            return new byte[0];
        }

        // Work out how many blocks
        int blocks = encoded.length / 4;

        // Shift out padding array marks.
        int position = encoded.length;

        // Loops to end of padding equals characters
        while (encoded[position - 1] == (byte) '=') {

            --position;

            // Return empty array in the case of all padding :-)
            if (position == 0) {
                return new byte[0];
            }
        }

        // Create array based on the number of blocks and padding
        byte[] decodedData = new byte[position - blocks];

        index = 0;

        // Loops over all blocks
        for (int block = 0; block < blocks; ++block) {

            position = block << 2;

            byte1 = encoded[position];
            byte2 = encoded[position + 1];
            byte3 = encoded[position + 2];
            byte4 = encoded[position + 3];

            val3 = DECODE_TABLE[byte1];
            val4 = DECODE_TABLE[byte2];

            // detect equals in 3rd byte

            if (byte3 == (byte) '=') {

                // only one byte

                decodedData[index] = (byte) (val3 << 2 | val4 >> 4);
            } else if (byte4 == (byte) '=') {
                val5 = DECODE_TABLE[byte3];

                decodedData[index] = (byte) (val3 << 2 | val4 >> 4);
                // The "& 0x0F" masks undo sign extension of val5 >> 2, valid because table values
                // are 0-63.
                decodedData[index + 1] = (byte) ((val4 & 0x0F) << 4 | val5 >> 2 & 0x0F);

            } else {

                // All values present

                val1 = DECODE_TABLE[byte3];
                val2 = DECODE_TABLE[byte4];

                decodedData[index] = (byte) (val3 << 2 | val4 >> 4);
                decodedData[index + 1] = (byte) ((val4 & 0x0F) << 4 | val1 >> 2 & 0x0F);
                decodedData[index + 2] = (byte) (val1 << 6 | val2);
            }

            index = index + 3;
        }
        return decodedData;
    }

    /**
     * Find illegal charachters and return a cleaned up char array.
     * Padding characters to take care at the end.
     */
    private static byte[] stripIllegal(byte[] dirty) {

        // Sized for the worst case of keeping everything, then trimmed to the kept count.
        byte[] clean = new byte[dirty.length];

        int index = 0;

        for (int i = 0; i < dirty.length; ++i) {

            // Negative bytes (0x80 and above) are outside the alphabet and are dropped without
            // indexing DECODE_TABLE.
            boolean validFlag = ((dirty[i]) == (byte) '=' || dirty[i] >= 0 && DECODE_TABLE[dirty[i]] != -1);

            if (validFlag) {
                clean[index++] = dirty[i];
            }
        }

        // Fill the new array

        byte[] ret = new byte[index];

        System.arraycopy(clean, 0, ret, 0, index);

        return ret;
    }

    public static byte[] encodeCopy(byte[] theInputCopyData) {
        return encodeBlocks(theInputCopyData);
    }
}
