package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.GameMenu;
import main.GameScreen;
import main.SaveManager;

/**
 * The tab bar of the in-game menu (技能 装备 物品 属性 任务 系统), the images of the menu pages,
 * and the story flags that close tabs.
 * <p>
 * GameMenu.openScreen(0) calls initPage(0), which hands the frame to screen state 14, where
 * check() draws the bar over the map and reads its keys: left/right pick a tab, FIRE (or a second
 * tap on it) opens its page with GameMenu.openScreen(tab + 1), the right soft key goes back to
 * play. The pages themselves are drawn by GameMenu (state 17) after selectPage.
 * <p>
 * Images are /UI/GameMenuUI/ui{n}.png, stored at index n.
 */
public class Flags {

	/** Tab labels; tab i opens GameMenu page i + 1. */
	private static final String[] TABS = {
		"\u6280\u80fd", "\u88c5\u5907", "\u7269\u54c1", "\u5c5e\u6027", "\u4efb\u52a1", "\u7cfb\u7edf"
	};
	/** Page id each tab's page passes to selectPage (GameMenu.openScreen). */
	private static final int[] TAB_PAGES = {3, 4, 9, 5, 6, 7};

	/** images[n]: page art (4 panel, 7 icon row, 17 level banner, 18/19 learned/unlearned skill sheets). */
	private static final int[] IMAGE_IDS = {4, 7, 17, 18, 19};
	/** uiImages[n]: dialog frame 0, title ornament 1, page-title strip 2, panel 4, item icons 8, slot bar 9, cursor 10. */
	private static final int[] UI_IMAGE_IDS = {0, 1, 2, 4, 8, 9, 10};

	public static Image[] images;
	public static Image[] uiImages;
	/** One entry per frame of the page-title strip uiImages[2]; frame n is the title of page id n. */
	public static int[] avatars = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
	/** int[] extra height of each tab, grown for the selected one; null restarts the animation. */
	public static Object tabRise;

	/** Set once the story has set a flag in this game (saved with the slot). */
	public static boolean flagSet;
	/** The story locked the menu for the rest of this stage. */
	public static boolean locked;

	/** Flag per tab; nonzero closes the tab. */
	private static short[] flags = new short[TABS.length];
	private static int tab;

	private static Image[] load(int[] ids) {
		// The array is sized by the last id, so the id lists must stay in ascending order. Ids not
		// listed stay null. Example: {4, 7, 17, 18, 19} gives length 20.
		Image[] list = new Image[ids[ids.length - 1] + 1];
		for (int i = 0; i < ids.length; i++) {
			list[ids[i]] = ImageLoader.loadImage(new StringBuffer("/UI/GameMenuUI/ui").append(ids[i]).append(".png").toString());
		}
		return list;
	}

	private static void loadImages() {
		if (images == null) {
			images = load(IMAGE_IDS);
		}
		if (uiImages == null) {
			uiImages = load(UI_IMAGE_IDS);
		}
	}

	/** Opens the menu on page id; 0 is the tab bar, which then runs in screen state 14. */
	public static void initPage(int id) {
		loadImages();
		if (id == 0) {
			GameScreen.screenState = 14;
		}
	}

	/** GameMenu shows page id: loads its images and moves the bar's cursor to its tab. */
	public static void selectPage(int id) {
		loadImages();
		// A page id missing from TAB_PAGES (0, for one) leaves the cursor where it was.
		for (int i = 0; i < TAB_PAGES.length; i++) {
			if (TAB_PAGES[i] == id) {
				tab = i;
			}
		}
	}

	/** The in-game menu (tab bar or a page) is up. */
	public static boolean isMenuOpen() {
		return GameScreen.screenState == 14 || GameScreen.screenState == 17;
	}

	private static boolean isOpen(int i) {
		// Until the story sets a flag, every tab is open, whatever the array holds (including
		// values read by loadFlags).
		return !flagSet || flags[i] == 0;
	}

	/** Closes the menu and returns to play. */
	private static void leave() {
		GameMenu.resetState();
		tabRise = null;
		// Play resumes in state 19 when stageId is below 100, otherwise in state 7.
		GameScreen.screenState = GameScreen.stageId < 100 ? 19 : 7;
	}

	/** Screen state 14: draws the tab bar over the map and handles its keys and taps. */
	public static void check() {
		// A story lock sends the player straight back to play on the first frame of state 14.
		if (locked) {
			leave();
			return;
		}
		loadImages();
		Graphics g = GameScreen.screenGraphics;
		TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
		if (tabRise == null) {
			tabRise = new int[TABS.length];
		}
		int[] grow = (int[]) tabRise;
		// Integer division: 240 / 6 = 40 px per tab, and any remainder on the right gets no tab.
		int w = GameMenu.screenWidth / TABS.length;
		int h = TextUtil.getLineHeight() + 8;
		int bottom = GameMenu.screenHeight / 2;
		boolean activate = false;
		DrawUtil.drawPanel(g, images[4], GameMenu.screenWidth / 2, bottom + 4, GameMenu.screenWidth, h + 18, Graphics.HCENTER | Graphics.BOTTOM);
		for (int i = 0; i < TABS.length; i++) {
			// The selected tab rises by 2 px a frame up to 10 px; the others sink back.
			if (i == tab) {
				// Steps of 2 land exactly on 10 going up and on 0 coming down; from 0 the rise
				// takes five frames.
				if (grow[i] < 10) {
					grow[i] += 2;
				}
			} else if (grow[i] > 0) {
				grow[i] -= 2;
			}
			// Tabs stand on the line at half the screen height and grow upward.
			int top = bottom - h - grow[i];
			DrawUtil.fillRect(g, i * w + 1, top, w - 2, h + grow[i], i == tab ? 0x3E2520 : 0x563A2D, Graphics.TOP | Graphics.LEFT);
			int color = !isOpen(i) ? 0x808080 : (i == tab ? 0xEDFFA4 : 0xBCDC3B);
			DrawUtil.drawOutlinedText(g, TABS[i], i * w + w / 2, top + (h + grow[i]) / 2, 1, 1, color, 0x611700, Graphics.HCENTER | Graphics.VCENTER);
			// The first tap picks a tab, a second tap on it opens it.
			if (PointerHandler.isTappedAt(i * w, top, w, h + grow[i], Graphics.TOP | Graphics.LEFT)) {
				if (tab == i) {
					activate = true;
				} else {
					tab = i;
				}
			}
		}
		DialogUtil.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
		// At most one key is handled per frame, in this order.
		if (GameMenu.isKeyPressed(4112)) {
			// Adding TABS.length before subtracting keeps the result non-negative, so left from
			// tab 0 wraps to tab 5.
			tab = (tab + TABS.length - 1) % TABS.length;
		} else if (GameMenu.isKeyPressed(8256)) {
			tab = (tab + 1) % TABS.length;
		} else if (GameMenu.isKeyPressed(49184)) {
			activate = true;
		} else if (GameMenu.isKeyPressed(65536)) {
			leave();
			return;
		}
		if (activate && isOpen(tab)) {
			GameMenu.openScreen(tab + 1);
		}
	}

	/** Story flag id (a tab index) set to value; nonzero closes that tab. */
	public static void setFlag(short id, short value) {
		// Ids outside the tab range are ignored and do not set flagSet.
		if (id >= 0 && id < flags.length) {
			flags[id] = value;
			flagSet = true;
		}
	}

	/** Before each stage: the bar restarts on the first tab and the story lock is lifted. */
	public static void reset() {
		locked = false;
		tab = 0;
		tabRise = null;
	}

	/** Back to the main menu: drops the images and the game's flags. */
	public static void clear() {
		images = null;
		uiImages = null;
		flags = new short[TABS.length];
		flagSet = false;
		reset();
	}

	private static String storeName(int slot) {
		return new StringBuffer(SaveManager.saveName).append("_Flag").append(slot).toString();
	}

	/** Writes the flags to the slot's record store (one record: short count, shorts). */
	public static void saveFlags(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(flags.length);
			for (int i = 0; i < flags.length; i++) {
				out.writeShort(flags[i]);
			}
			// The bytes are taken before close; nothing more is written after this point.
			byte[] data = bytes.toByteArray();
			out.close();
			SaveManager.writeRecord(storeName(slot), data);
		} catch (Exception e) {
			// ignore
		}
	}

	/** Reads the slot's flags; a missing record leaves every tab open. */
	public static void loadFlags(int slot) {
		// Starts from all-zero flags, so a missing record leaves every tab open. A read that fails
		// partway keeps the values read before the failure.
		flags = new short[TABS.length];
		try {
			// Opening with create true makes an empty store for a slot that was never saved.
			RecordStore rs = RecordStore.openRecordStore(storeName(slot), true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				int count = in.readShort();
				for (int i = 0; i < count; i++) {
					short value = in.readShort();
					// Extra stored values are read past and dropped; if fewer are stored, the
					// remaining tabs stay 0.
					if (i < flags.length) {
						flags[i] = value;
					}
				}
				in.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// ignore
		}
	}
}
