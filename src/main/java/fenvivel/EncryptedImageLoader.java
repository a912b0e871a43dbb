/*
 * Decrypts and decodes a packaged image: loadImage reads the whole resource, decrypt packs the
 * bytes and the fixed key into little-endian ints, bteaDecrypt reverses the block cipher in place,
 * and intsToBytes unpacks the words, keeping only the byte count stored in the last word.
 */
package fenvivel;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class EncryptedImageLoader {
	private static byte[] decrypt(final byte avec[], final byte key[]) {
		if (avec.length == 0)
			return avec;
		return intsToBytes(bteaDecrypt(bytesToInts(avec, false),
				bytesToInts(key, false)), true);
	}

	private static int[] bteaDecrypt(final int avec[], final int key[]) {
		int len;
		if ((len = avec.length - 1) < 1)
			return avec;
		int lkey[];
		// A key shorter than four ints is zero-padded to four.
		if (key.length < 4) {
			lkey = new int[4];
			System.arraycopy(key, 0, lkey, 0, key.length);
		} else
			lkey = key;
		int y = avec[0], word;
		// Rounds are 6 + 52/n for n words. With 4 words there are 19 rounds, and 19 subtractions
		// of the constant bring sum back to exactly 0 under int wraparound, which ends the loop.
		int sum = (6 + 52 / (len + 1)) * 0x9E3779B9;
		while (sum != 0) {
			final int dwSum = sum;
			final int indx = dwSum >>> 2 & 3;
			int i;
			for (i = len; i > 0; --i) {
				final int word3 = avec[i - 1];
				y = avec[i] -= (word3 >>> 5 ^ y << 2)
						+ (y >>> 3 ^ word3 << 4) ^ (dwSum ^ y)
						+ (word3 ^ lkey[indx ^ i & 3]);
			}
			word = avec[len];
			y = avec[0] -= (word >>> 5 ^ y << 2) + (y >>> 3 ^ word << 4)
					^ (dwSum ^ y) + (word ^ lkey[indx ^ (i & 3)]);
			sum = dwSum - 0x9E3779B9;
		}
		return avec;
	}

	private static int[] bytesToInts(final byte avec[],
			final boolean includeLength) {
		// The count rounds up: 5 bytes give 2 ints, and byte 4 lands in the low byte of r[1].
		final int l = (avec.length & 3) == 0 ? avec.length >>> 2
				: (avec.length >>> 2) + 1;
		final int r[];
		if (includeLength) {
			r = new int[l + 1];
			r[l] = avec.length;
		} else
			r = new int[l];
		for (int i = 0, length = avec.length; i < length; ++i)
			r[i >>> 2] |= (0xFF & avec[i]) << ((i & 3) << 3);
		return r;
	}

	private static byte[] intsToBytes(final int avec[], final boolean saveLength) {
		final byte[] r = new byte[saveLength ? avec[avec.length - 1]
				: avec.length << 2];
		for (int i = 0; i < r.length; ++i)
			r[i] = (byte) (avec[i >>> 2] >>> ((i & 3) << 3));
		return r;
	}

	public static Image loadImage(final String name) {
		try {
			final InputStream resourceAsStream = Class.forName(
					"javax.microedition.lcdui.Image").getResourceAsStream(
					new StringBuffer().append("/").append(name).append(".img")
							.toString());
			final DataInputStream dis = new DataInputStream(resourceAsStream);
			final byte main[] = new byte[dis.available()];
			dis.read(main, 0, main.length);
			final byte decrypted[] = decrypt(main, "1234567890abcdef"
					.getBytes());
			return Image.createImage(decrypted, 0, decrypted.length);
		} catch (final Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing resource, is printed and yields null.
			return null;
		}
	}
}
