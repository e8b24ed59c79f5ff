package unnamed;

/**
 * Base stats of each piece of equipment, by item id, and the sprite its wearer shows. SkillStore
 * grows the stats with the item's level and adds the enchant bonuses from ItemData.
 */
public final class Attributes {

    /**
     * id, sprite (only slot 0 changes the wearer's sprite; 3 is the hero's own), HP, MP, defense,
     * speed, crit, evade.
     */
    private static final int[][] STATS = {
        {13, 3, 0, 0, 0, 1, 5, 0},
        {18, -1, 50, 0, 3, 0, 0, 0},
        {36, -1, 20, 20, 1, 0, 0, 0},
        {40, -1, 0, 30, 0, 0, 0, 3},
    };

    /** Column col of the id's row; 0 for items without stats. */
    private static int stat(int id, int col) {
        // This is a linear scan, and the first row with a matching id wins.
        for (int i = 0; i < STATS.length; i++) {
            if (STATS[i][0] == id) {
                return STATS[i][col];
            }
        }
        // An unknown id gives 0 in every column, including the sprite column.
        return 0;
    }

    public static int getBaseHp(int id) {
        return stat(id, 2);
    }

    public static int getBaseMp(int id) {
        return stat(id, 3);
    }

    public static int getBaseDefense(int id) {
        return stat(id, 4);
    }

    public static int getBaseSpeed(int id) {
        return stat(id, 5);
    }

    public static int getBaseCrit(int id) {
        return stat(id, 6);
    }

    public static int getBaseEvade(int id) {
        return stat(id, 7);
    }

    /** Equipment slot 0..3 of the item, -1 when it is not worn. */
    public static int getSlot(int id) {
        return MagicData.getSlot(id);
    }

    /** Sprite of the wearer with this item, or SkillStore's default for the item's slot. */
    public static int getSpriteId(int id) {
        int sprite = stat(id, 1);
        int slot = getSlot(id);
        // A sprite of 0 or -1 falls back to the slot default, so id 18 gets its slot's default
        // sprite while id 13 keeps 3. An item with no stats that is not worn returns 0.
        if (sprite <= 0 && slot >= 0) {
            sprite = SkillStore.defaultSprites[slot];
        }
        return sprite;
    }

}
