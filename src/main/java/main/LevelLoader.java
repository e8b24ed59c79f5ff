/*
 * Loads a glyph resource into static tables. The constructor reads the whole resource into memory,
 * then parses a grid size, a UTF character string and one packed bitmap per character. All state
 * is static, so each new loader replaces the tables of the previous one.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * 读取资源: 格子尺寸、一个字符串, 以及字符串中每个字符对应的 gridSize*gridSize/8 字节数据
 */
public final class LevelLoader {

	private static int gridSize;

	private static String chars;

	private static byte[][] glyphs;

	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public LevelLoader(String resourcePath) {
		LevelLoader.loadGlyphs(resourcePath);
	}

	/**
	 * 
	 * @param resourcePath
	 *            资源路径
	 * @return 读取出来的数据
	 */
	private static byte[] readResource(String resourcePath) {
		int next = 0;
		int size = 0;
		byte[] data = null;
		try {
			InputStream stream = "".getClass().getResourceAsStream(resourcePath);
			size = stream.available();
			// available() 为 0 时逐字节统计长度后重新打开
			if (stream != null && size == 0) {
				while ((next = stream.read()) != -1) {
					size++;
				}
				stream.close();
				stream = "".getClass().getResourceAsStream(resourcePath);
			}
			data = new byte[size];
			// readFully goes on reading until the whole buffer is filled.
			new DataInputStream(stream).readFully(data);
			stream.close();
		} catch (Exception e) {
			// On any failure the path is printed and null is returned, which loadGlyphs turns into
			// a font-width fallback.
			System.out.println(new StringBuffer().append("!!:  ").append(resourcePath).toString());
		}
		return data;
	}

	/**
	 * 
	 * @param resourcePath
	 *            资源路径
	 * @return 格子尺寸
	 */
	private static int loadGlyphs(String resourcePath) {
		byte[] buffer = null;
		if ((buffer = readResource(resourcePath)) == null) {
			// Without data, the grid size falls back to the small font's width of one CJK
			// character, and the static tables are left as they were.
			return font.stringWidth("进");
		}
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		try {
			gridSize = dataInputStream.readInt();
			chars = dataInputStream.readUTF();
			glyphs = new byte[chars.length()][];
			for (int i = 0; i < chars.length(); ++i) {
				// Each glyph is a 1-bit bitmap, so a 16-pixel grid takes 16*16/8 = 32 bytes.
				glyphs[i] = new byte[gridSize * gridSize / 8];
				dataInputStream.read(glyphs[i]);
			}
		} catch (Exception ex) {
		}
		return gridSize;
	}

}
