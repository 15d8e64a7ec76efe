// A build step, run by the pom right after aapt: Debian's aapt always numbers its (empty) attr
// type 0x01, which puts the drawables at 0x7f02 and the mipmaps at 0x7f03. The code uses 0x7f01
// and 0x7f02, so this moves attr last in the packaged resources.arsc, in the references of the
// compiled AndroidManifest.xml and in R.java.
// Use: java tools/MoveAttr.java target/resources.ap_ target/generated-sources/r/.../R.java

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MoveAttr {
	private static int types;

	/** The new id of a type: attr (1) becomes the last, the others move down by one. */
	private static int move(int type) {
		return type == 1 ? types : type - 1;
	}

	public static void main(String[] args) throws Exception {
		final Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				entries.put(e.getName(), in.readAllBytes());
		}
		final ByteBuffer table = ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN);
		for (int pos = table.getShort(2); pos < table.limit(); pos += table.getInt(pos + 4))
			if (table.getShort(pos) == 0x0200)
				movePackage(table, pos);
		// typed values in the binary manifest: size 8, res0 0, type 1 (reference), data 0x7fTTEEEE
		final byte[] manifest = entries.get("AndroidManifest.xml");
		for (int i = 0; i + 8 <= manifest.length; i += 4)
			if (manifest[i] == 8 && manifest[i + 1] == 0 && manifest[i + 2] == 0 && manifest[i + 3] == 1 && manifest[i + 7] == 0x7f)
				manifest[i + 6] = (byte) move(manifest[i + 6]);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[0]))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				final ZipEntry z = new ZipEntry(e.getKey());
				if (!e.getKey().equals("AndroidManifest.xml")) {
					final CRC32 crc = new CRC32();
					crc.update(e.getValue());
					z.setMethod(ZipEntry.STORED);
					z.setSize(e.getValue().length);
					z.setCrc(crc.getValue());
				}
				out.putNextEntry(z);
				out.write(e.getValue());
			}
		}
		final Path r = Path.of(args[1]);
		final Matcher m = Pattern.compile("0x7f([0-9a-f]{2})").matcher(Files.readString(r));
		final StringBuffer s = new StringBuffer();
		while (m.find())
			m.appendReplacement(s, String.format("0x7f%02x", move(Integer.parseInt(m.group(1), 16))));
		Files.writeString(r, m.appendTail(s).toString());
	}

	/** Rotates the type name pool so "attr" is last, and renumbers the typeSpec and type chunks. */
	private static void movePackage(ByteBuffer b, int start) {
		final int typeNames = start + b.getInt(start + 268);
		types = b.getInt(typeNames + 8);
		final int offsets = typeNames + b.getShort(typeNames + 2);
		final int first = b.getInt(offsets);
		for (int i = 1; i < types; i++)
			b.putInt(offsets + 4 * (i - 1), b.getInt(offsets + 4 * i));
		b.putInt(offsets + 4 * (types - 1), first);
		for (int pos = start + b.getShort(start + 2); pos < start + b.getInt(start + 4); pos += b.getInt(pos + 4))
			if (b.getShort(pos) == 0x0201 || b.getShort(pos) == 0x0202)
				b.put(pos + 8, (byte) move(b.get(pos + 8)));
	}
}
