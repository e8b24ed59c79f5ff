package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images, data tables and texts from the jar. A missing or unreadable resource gives null;
 * nothing here throws to the caller except the two raw stream readers used by TileMap.loadMap.
 * <p>
 * Table files are read with DataInputStream, so every number is big-endian:
 * <ul>
 * <li>short[] file: int n, then n shorts.</li>
 * <li>short[][] file: int rows, then for each row int len and len shorts.</li>
 * <li>int[][] file: int rows, then for each row int len and len ints.</li>
 * <li>text (.t) file: the whole file is UTF-8 text. As lines it is split on '\n', with '\r'
 * dropped and an empty last line dropped.</li>
 * </ul>
 * The map (.DAT) header read by readValue is four 2-byte big-endian values.
 */
public final class ImageLoader {

	/** The image at path, or null when it is missing or cannot be decoded. */
	public static Image loadImage(String path) {
		// The path is resolved as an absolute jar path when it starts with '/'.
		InputStream stream = "".getClass().getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		try {
			return Image.createImage(stream);
		} catch (Exception e) {
			return null;
		} finally {
			// The stream is closed on every path, including a decode failure.
			close(stream);
		}
	}

	/** A short[] file: int n, then n shorts. Null when missing or short. */
	public static short[] loadShortArray(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return null;
		}
		try {
			return readShorts(in);
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * A short[][] file: int rows, then per row int len and len shorts. Rows may differ in length.
	 * Used for the story scripts and the othor_data grids. Null when missing or short.
	 */
	public static short[][] loadDataGrid(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return null;
		}
		try {
			// A negative count throws NegativeArraySizeException, which is caught below, so a
			// corrupt file gives null instead of an exception.
			short[][] rows = new short[in.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = readShorts(in);
			}
			return rows;
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** An int[][] file: int rows, then per row int len and len ints. Null when missing or short. */
	public static int[][] loadTriggerData(String path) {
		DataInputStream in = open(path);
		if (in == null) {
			return null;
		}
		try {
			int[][] rows = new int[in.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new int[in.readInt()];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = in.readInt();
				}
			}
			return rows;
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** The whole file as UTF-8 text, or null when it is missing. */
	public static String readText(String path) {
		InputStream stream = "".getClass().getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = stream.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			// All bytes are collected before decoding, so a multi-byte character split across two
			// 512-byte reads still decodes whole.
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			close(stream);
		}
	}

	/** The text file as lines: split on '\n', '\r' dropped, an empty last line dropped. */
	public static String[] loadStrings(String path) {
		String text = readText(path);
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (c != '\r') {
				line.append(c);
			}
		}
		// A file ending in '\n' gets no empty last line; blank lines in the middle are kept.
		// Example: "a\n\nb\n" gives {"a", "", "b"}.
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** One short[] as the files store it: an int count, then the shorts. */
	private static short[] readShorts(DataInputStream in) throws IOException {
		// The count is an int even though the values are shorts.
		short[] data = new short[in.readInt()];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readShort();
		}
		return data;
	}

	/** One 2-byte big-endian value from the stream; throws EOFException at the end. */
	public static int readValue(InputStream stream) throws IOException {
		int high = stream.read();
		int low = stream.read();
		// read returns -1 at the end, so the OR is negative if either byte is missing. Example:
		// bytes 0x01, 0x2C give 300.
		if ((high | low) < 0) {
			throw new EOFException();
		}
		return (high << 8) | low;
	}

	/** Reads up to len bytes into buffer at off, stopping early at the end of the stream. */
	public static int readBytes(InputStream stream, byte[] buffer, int off, int len) throws IOException {
		int total = 0;
		// read may return fewer bytes than asked for, so this loops. A total below len means only
		// that the stream ended.
		while (total < len) {
			int count = stream.read(buffer, off + total, len - total);
			if (count < 0) {
				break;
			}
			total += count;
		}
		return total;
	}

	private static DataInputStream open(String path) {
		InputStream stream = "".getClass().getResourceAsStream(path);
		return stream == null ? null : new DataInputStream(stream);
	}

	private static void close(InputStream stream) {
		try {
			// A failure while closing is ignored; the data has already been read.
			stream.close();
		} catch (IOException e) {
		}
	}
}
