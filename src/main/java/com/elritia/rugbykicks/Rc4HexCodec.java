/*
 * Encrypts a StringBuffer in place with RC4 under the static key, then rewrites it as uppercase
 * hexadecimal, two digits per character; hexDecode turns such hex back into characters but does
 * not undo the encryption. Each encryptToHex call rebuilds the cipher state, so every call
 * restarts the keystream.
 */
package com.elritia.rugbykicks;

public final class Rc4HexCodec {
    private byte[] matrix;
    // Placeholder: 32-byte RC4 key
    private static final byte[] key = new byte[32];
    private static final byte[] hexDigits = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    protected static Rc4HexCodec create() {
        return new Rc4HexCodec();
    }

    public final void encryptToHex(StringBuffer string) {
        int size = string.length();
        int offset = 0;
        byte[] keyData = key;
        this.matrix = new byte[256];
        for (int i = 0; i < this.matrix.length; i++) {
            matrix[i] = (byte) i;
        }
        int j = 0;
        // Key scheduling over all 256 entries; signed key bytes still give a valid index because j
        // is masked to 0-255.
        for (int i = 0; i < this.matrix.length; i++) {
            int mati = this.matrix[i] & 0xFF;
            j += mati;
            j += keyData[i % keyData.length];
            j = j & 0xFF;
            byte t = this.matrix[j];
            this.matrix[j] = this.matrix[i];
            this.matrix[i] = t;
        }
        int i = 0;
        j = 0;
        int t = 0;
        while (i < size) {
            j++;
            j = j & 0xFF;
            t = (t + this.matrix[j]) & 0x000000FF;
            byte jValue = this.matrix[j];
            this.matrix[j] = this.matrix[t];
            this.matrix[t] = jValue;
            int d = this.matrix[t];
            d += this.matrix[j];
            d = d & 0x000000FF;
            d = this.matrix[d];
            char value = string.charAt(i + offset);
            // d comes from a signed byte, so the XOR can set high bits of the char; the hex step
            // below uses only its low 8 bits.
            char value2 = (char) (value ^ d);
            string.setCharAt(i + offset, value2);
            i++;
        }
        // The length doubles first and pairs are filled from the end, so writing 2i and 2i+1 never
        // overwrites a character not yet read. Example: two characters become four digits, the
        // second written to 2 and 3 before the first to 0 and 1.
        string.setLength(offset + (size - offset) * 2);
        for (i = size - offset - 1; i >= 0; i--) {
            int bindex = (i + offset);
            char b = string.charAt(bindex);
            char value = (char) hexDigits[(b & 0x00F0) >> 4];
            string.setCharAt(offset + (i << 1), value);
            value = (char) hexDigits[b & 0x000F];
            string.setCharAt(offset + (i << 1) + 1, value);
        }
    }

    /**
     * Input must have even length, or charAt throws; letters are uppercased first, and each pair
     * gives one character, so 4F gives 0x4F.
     */
    public static String hexDecode(String hexString) {
        hexString = hexString.toUpperCase();
        StringBuffer string = new StringBuffer();
        for (int i = 0; i < hexString.length(); i += 2) {
            char c1 = hexString.charAt(i);
            char c2 = hexString.charAt(i + 1);
            c1 &= 0xff;
            c2 &= 0xff;
            if (c1 >= 'A') {
                c1 = (char) (c1 - 'A' + 10);
            } else {
                c1 = (char) (c1 - '0');
            }
            char c = (char) (c1 << 4);
            if (c2 >= 'A') {
                c2 = (char) (c2 - 'A' + 10);
            } else {
                c2 = (char) (c2 - '0');
            }
            char e = (char) (c | c2);
            string.append(e);
        }
        return string.toString();
    }
}
