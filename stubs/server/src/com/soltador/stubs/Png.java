// Stand-in for the images remote services serve (place photos, static maps, street view, promo art): generated PNGs.
package com.soltador.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Png {
	/**
	 * A w x h RGB image: the upper two thirds in color top, the rest in bottom, with a red square
	 * in the middle when mark is set.
	 */
	static byte[] image(int w, int h, int top, int bottom, boolean mark) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + 3 * w];
		int m = Math.max(2, Math.min(w, h) / 10);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = y < h * 2 / 3 ? top : bottom;
				if (mark && Math.abs(x - w / 2) < m && Math.abs(y - h / 2) < m) c = 0xd03030;
				row[1 + 3 * x] = (byte) (c >> 16);
				row[2 + 3 * x] = (byte) (c >> 8);
				row[3 + 3 * x] = (byte) c;
			}
			z.write(row);
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(hdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		chunk(d, "IHDR", hdr.toByteArray());
		chunk(d, "IDAT", raw.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A light color picked by the text's hash, never black. */
	static int color(String seed) {
		int h = seed.hashCode();
		return 0x404040 | (h & 0xbfbfbf);
	}
}
