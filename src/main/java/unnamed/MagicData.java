package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item table: names, kinds, equipment slots, required levels, prices and what a consumable
 * restores, looked up by item id, plus the quality colours, the description text and the icons.
 * Equipment stats are in Attributes; the items the player holds are in ItemData.
 */
public final class MagicData {

    // columns of ITEMS
    static final int ID = 0;
    static final int KIND = 1;
    static final int SLOT = 2;
    static final int LEVEL = 3;
    static final int PRICE = 4;
    static final int HP_GAIN = 5;
    static final int MP_GAIN = 6;

    // kinds: 0 material, 1 consumable, 2 equipment
    static final int KIND_USE = 1;
    static final int KIND_EQUIP = 2;

    /** Side of one square icon cell in the icon sheet. */
    private static final int ICON = 16;

    /**
     * id, kind, slot (-1 = not worn), required level, price, HP restored, MP restored. Ids are the
     * ones the game hands out: 13/18/36/46/47/48/49 at a new game, 43 from drops, 18 from the story,
     * and one item per slot 0..3 for the shop's gear set.
     */
    private static final int[][] ITEMS = {
        {13, 2, 0, 1, 100, 0, 0},
        {18, 2, 1, 1, 100, 0, 0},
        {36, 2, 2, 1, 100, 0, 0},
        {40, 2, 3, 1, 100, 0, 0},
        {43, 1, -1, 1, 10, 50, 0},
        {46, 1, -1, 1, 20, 100, 0},
        {47, 1, -1, 1, 20, 0, 50},
        {48, 1, -1, 1, 50, 100, 50},
        {49, 0, -1, 1, 50, 0, 0},
    };

    /**
     * Parallel to ITEMS by row position, not by id. A new ITEMS row needs its name at the same
     * index.
     */
    private static final String[] NAMES = {
        "长剑", "布甲", "铜戒指", "护身符", "金疮药", "生命药水", "魔力药水", "恢复药水", "附魔石"
    };

    /** Colours of the qualities 0 (plain) to 4 (best): white, green, blue, purple, orange. */
    private static final int[] QUALITY_COLORS = {0xffffff, 0x00ff00, 0x0080ff, 0xc000ff, 0xff8000};

    /** Row index of the item id in ITEMS, or -1. */
    private static int find(int id) {
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i][ID] == id) {
                return i;
            }
        }
        return -1;
    }

    /** One column of the item's row; -1 for an unknown id. */
    static int column(int id, int col) {
        int i = find(id);
        // Unknown ids give -1, so getSlot returns -1 for them as well, the same as for items that
        // are not worn.
        return i < 0 ? -1 : ITEMS[i][col];
    }

    /** Number of item ids: ids run from 0 to getCount()-1, unused ones have no row. */
    public static int getCount() {
        int max = -1;
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i][ID] > max) {
                max = ITEMS[i][ID];
            }
        }
        // The highest id is 49, so this returns 50. An empty table would return 0.
        return max + 1;
    }

    /** Equipment slot 0..3 the item is worn in, or -1 for items that are not worn. */
    public static int getSlot(int id) {
        return column(id, SLOT);
    }

    /** {required level}. */
    public static int[] getLevels(int id) {
        return new int[] {column(id, LEVEL)};
    }

    /** getLevels of the item at a bag position. */
    public static int[] bagItemLevels(int bagIndex) {
        return getLevels(ItemData.typeOf(bagIndex));
    }

    public static int getPrice(int id) {
        int price = column(id, PRICE);
        // Keeps an unknown id (-1) from showing as a negative price.
        return price < 0 ? 0 : price;
    }

    public static String getName(int id) {
        int i = find(id);
        return i < 0 ? "" : NAMES[i];
    }

    /** Sprite the wearer shows with this equipment. */
    public static int getSpriteId(int id) {
        return Attributes.getSpriteId(id);
    }

    /** Text colour of a quality: plain items are white. */
    public static int getQualityTextColor(int quality) {
        // Clamps out-of-range qualities to 0 or 4.
        if (quality < 0) {
            quality = 0;
        } else if (quality >= QUALITY_COLORS.length) {
            quality = QUALITY_COLORS.length - 1;
        }
        return QUALITY_COLORS[quality];
    }

    /** Cell colour behind an icon: black for plain items, else the quality colour. */
    public static int qualityColor(int quality) {
        // Quality 0 or below gives black (0), not white.
        return quality <= 0 ? 0 : getQualityTextColor(quality);
    }

    /** Text markup that colours what follows in the quality's colour ("0xRRGGBB"). */
    public static String getPrefix(int quality) {
        // OR-ing in 0x1000000 forces seven hex digits, and dropping the first keeps leading zeros.
        // Green 0x00ff00 gives "100ff00", then "0x00ff00".
        return "0x" + Integer.toHexString(getQualityTextColor(quality) | 0x1000000).substring(1);
    }

    public static String formatNumber(int n) {
        return String.valueOf(n);
    }

    /** Draws icon number icon of the sheet img (16x16 cells, row by row); nothing if it is not there. */
    public static void drawIcon(Graphics g, Image img, int x, int y, int icon, int anchor) {
        if (img == null || icon < 0) {
            return;
        }
        // A 64-pixel-wide sheet has 4 columns, so icon 5 is cut from x 16, y 16.
        int cols = img.getWidth() / ICON;
        // A sheet narrower than 16 px gives cols 0; returning here avoids dividing by it below and
        // skips icons past the last cell.
        if (cols == 0 || icon >= cols * (img.getHeight() / ICON)) {
            return;
        }
        g.drawRegion(img, icon % cols * ICON, icon / cols * ICON, ICON, ICON, 0, x, y, anchor);
    }

    public static String describe(short id, int count, boolean showName, boolean showBonus) {
        // Plain quality, no enchant, and no bag position, so count is never raised.
        return buildDescription(id, count, showName, showBonus, 0, -1, -1, true);
    }

    /** Description of the item at a bag position, with the enchant it carries. */
    public static String describeDetailed(short id, int count, boolean showName, boolean showBonus, short quality, int bagIndex) {
        return buildDescription(id, count, showName, showBonus, quality, ItemData.getAttribute(bagIndex, 5), bagIndex, true);
    }

    /**
     * Item text in DialogUtil markup: name in the quality colour (with the stack size of bag
     * position bagIndex when that is larger than count), then for equipment the slot, the
     * required level (red when too high) and the stats, where showBonus adds the enchant's
     * bonuses; for consumables what they restore; last the price.
     */
    public static String buildDescription(int id, int count, boolean showName, boolean showBonus, int quality, int enchant, int bagIndex, boolean showLevel) {
        int i = find(id);
        if (i < 0) {
            // Unknown ids get a fixed text instead of a description.
            return "无信息";
        }
        int[] row = ITEMS[i];
        StringBuffer sb = new StringBuffer();
        // The bag's stack size wins when it is larger than the count passed in.
        if (bagIndex >= 0 && ItemData.countOf(bagIndex) > count) {
            count = ItemData.countOf(bagIndex);
        }
        if (showName) {
            sb.append(getPrefix(quality)).append(NAMES[i]);
            if (count > 1) {
                sb.append(" X").append(count);
            }
            // Every coloured run ends with '^', including the level line when it is not red.
            sb.append("^\n");
        }
        if (row[KIND] == KIND_EQUIP) {
            sb.append(SkillStore.getSlotName(row[SLOT])).append("\n");
            if (showLevel) {
                // The line turns red when the player's level, SkillStore.level[0], is below the
                // requirement.
                if (SkillStore.level[0] < row[LEVEL]) {
                    sb.append("0xff0000");
                }
                sb.append("使用等级:").append(row[LEVEL]).append("^\n");
            }
            if (!showBonus) {
                // With bonuses hidden, every bonus lookup below gets enchant -1.
                enchant = -1;
            }
            appendStat(sb, "生命", Attributes.getBaseHp(id) + ItemData.hpBonus(enchant));
            appendStat(sb, "魔力", Attributes.getBaseMp(id) + ItemData.mpBonus(enchant));
            // Attack has no base value here; only the enchant adds to it.
            appendStat(sb, "攻击", ItemData.attackBonus(enchant));
            appendStat(sb, "防御", Attributes.getBaseDefense(id) + ItemData.defenseBonus(enchant));
            appendStat(sb, "速度", Attributes.getBaseSpeed(id) + ItemData.agilityBonus(enchant));
            appendStat(sb, "暴击", Attributes.getBaseCrit(id) + ItemData.critBonus(enchant));
            appendStat(sb, "闪避", Attributes.getBaseEvade(id) + ItemData.evadeBonus(enchant));
        } else if (row[KIND] == KIND_USE) {
            if (row[HP_GAIN] > 0) {
                sb.append("恢复生命:").append(row[HP_GAIN]).append("\n");
            }
            if (row[MP_GAIN] > 0) {
                sb.append("恢复魔力:").append(row[MP_GAIN]).append("\n");
            }
        }
        // A price of 0 is left out, and the text has no trailing newline after the price.
        if (row[PRICE] > 0) {
            sb.append("单价:").append(row[PRICE]);
        }
        return sb.toString();
    }

    private static void appendStat(StringBuffer sb, String label, int value) {
        // Zero stats are not listed.
        if (value != 0) {
            sb.append(label).append("+").append(value).append("\n");
        }
    }
}
