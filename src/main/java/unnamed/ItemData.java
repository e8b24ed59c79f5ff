package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import main.SaveManager;

/**
 * The bag and the money. The bag is a list of positions, each holding an item record
 * {id, level, count, attr3, quality, enchant} (the columns of SkillStore.equipped rows) or null
 * when empty, so a position keeps its item while others come and go. Enchants are int[12]
 * records of stat bonuses (1 HP, 2 MP, 3 defense, 4 speed, 5 crit, 6 evade, 11 attack) with ids
 * from 1; enchant 0 or -1 means none. Bag and enchants are saved in the store "SGRZ_Item"+slot;
 * the money is saved by SaveManager.
 */
public final class ItemData {

    public static int money;

    private static Vector bag = new Vector();
    private static Vector enchants = new Vector();
    /** Slot last saved or loaded, which commit writes to. */
    private static int lastSlot;

    // ---- money

    public static void setMoney(int amount) {
        money = amount;
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    public static void spendGold(int amount) {
        money -= amount;
    }

    public static int getMoney() {
        return money;
    }

    public static int getGold() {
        return money;
    }

    public static String gold() {
        return MagicData.formatNumber(money);
    }

    // ---- bag positions

    /** Number of bag positions, empty ones included. */
    public static int size() {
        return bag.size();
    }

    private static int[] record(int index) {
        // An out-of-range index reads as an empty position.
        return index >= 0 && index < bag.size() ? (int[]) bag.elementAt(index) : null;
    }

    /** Item id at a bag position, -1 when empty. */
    public static int typeOf(int index) {
        int[] r = record(index);
        return r == null ? -1 : r[0];
    }

    public static short getItemId(int index) {
        return (short) typeOf(index);
    }

    public static short countOf(int index) {
        int[] r = record(index);
        return (short) (r == null ? 0 : r[2]);
    }

    /** Column col (0 id, 1 level, 2 count, 3, 4 quality, 5 enchant) of a bag position, -1 when empty. */
    public static int getAttribute(int index, int col) {
        int[] r = record(index);
        // col is not range-checked; it must be 0 to 5.
        return r == null ? -1 : r[col];
    }

    public static void setAttribute(int index, int col, int value) {
        int[] r = record(index);
        if (r != null) {
            r[col] = value;
        }
    }

    public static int qualityOf(int index) {
        return getAttribute(index, 4);
    }

    public static short getRarity(int index) {
        return (short) getAttribute(index, 4);
    }

    /** Description of the item at a bag position. */
    public static String getDescription(int index) {
        return MagicData.describeDetailed(getItemId(index), 1, true, true, getRarity(index), index);
    }

    /** First empty bag position, or size() when the bag has none (a new position at the end). */
    public static int findFreeSlot() {
        for (int i = 0; i < bag.size(); i++) {
            if (bag.elementAt(i) == null) {
                return i;
            }
        }
        return bag.size();
    }

    /** Puts a record at position target when that is empty, else at the first free position. */
    public static void storeItem(int target, int id, int level, int count, int attr3, int quality, int enchant) {
        int[] r = new int[] {id, level, count, attr3, quality, enchant};
        // A taken position, a negative target (the -1 from addItem) or one past the end falls back
        // to the first free position. target == size() appends.
        if (record(target) != null || target < 0 || target > bag.size()) {
            target = findFreeSlot();
        }
        // Empty positions are reused before the bag grows, so the indices of other items never
        // shift.
        if (target < bag.size()) {
            bag.setElementAt(r, target);
        } else {
            bag.addElement(r);
        }
    }

    /**
     * Adds count of an item, the first new record at position target when that is free. Items
     * that are not equipment stack on a stack of the same id, quality and enchant; each piece of
     * equipment takes its own position.
     */
    public static void put(int target, int id, int level, int attr3, int count, int quality, int enchant) {
        // Enchant 0 and -1 both mean none. Folding them into -1 lets un-enchanted stacks match
        // each other.
        if (enchant < 1) {
            enchant = -1;
        }
        if (MagicData.column(id, MagicData.KIND) != MagicData.KIND_EQUIP) {
            for (int i = 0; i < bag.size(); i++) {
                int[] r = record(i);
                // A stack matches on id, quality and enchant only. The level and attr3 of the
                // added items are not kept; the stack's own values stay.
                if (r != null && r[0] == id && r[4] == quality && r[5] == enchant) {
                    r[2] += count;
                    return;
                }
            }
            storeItem(target, id, level, count, attr3, quality, enchant);
        } else {
            for (int n = 0; n < count; n++) {
                // Only the first piece tries target; the others go to free positions.
                storeItem(n == 0 ? target : -1, id, level, 1, attr3, quality, enchant);
            }
        }
    }

    public static void addItem(int id, int level, int attr3, int count) {
        put(-1, id, level, attr3, count, 0, -1);
    }

    /** A drop picked up in the field: at least one piece. */
    public static void spawnItem(int id, int level, int attr3, int count, int quality, int enchant) {
        put(-1, id, level, attr3, count < 1 ? 1 : count, quality, enchant);
    }

    /** Adds delta to the count at a bag position; the position empties at 0. */
    public static void changeCount(int index, int delta) {
        int[] r = record(index);
        if (r != null) {
            r[2] += delta;
            // The position is set to null rather than removed, so the list does not shrink and the
            // other items keep their index.
            if (r[2] <= 0) {
                bag.setElementAt(null, index);
            }
        }
    }

    /** Takes every piece of an item id out of the bag. */
    public static void removeItem(short id) {
        for (int i = 0; i < bag.size(); i++) {
            if (typeOf(i) == id) {
                bag.setElementAt(null, i);
            }
        }
    }

    /** Takes one piece of an item id out of the bag. */
    public static void dropItem(short id) {
        // Takes from the first matching position only.
        for (int i = 0; i < bag.size(); i++) {
            if (typeOf(i) == id) {
                changeCount(i, -1);
                return;
            }
        }
    }

    public static void clearItems() {
        bag.removeAllElements();
        enchants.removeAllElements();
    }

    // ---- lists

    /**
     * Item property by the numbers the menus use: 0 kind (1 consumable, 2 equipment), 14 equipment
     * slot, 18 restores HP (1/0), 19 restores MP (1/0).
     */
    private static int property(int id, int field) {
        switch (field) {
        case 0:
            return MagicData.column(id, MagicData.KIND);
        case 14:
            return MagicData.column(id, MagicData.SLOT);
        case 18:
            return MagicData.column(id, MagicData.HP_GAIN) > 0 ? 1 : 0;
        case 19:
            return MagicData.column(id, MagicData.MP_GAIN) > 0 ? 1 : 0;
        default:
            return -1;
        }
    }

    /** Bag positions whose item has property field equal to value; null when there are none. */
    public static int[] getItems(int field, int value) {
        int[] all = new int[bag.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return filter(all, field, value);
    }

    /** The positions of list whose item has property field equal to value; null when none. */
    public static int[] filter(int[] list, int field, int value) {
        if (list == null) {
            return null;
        }
        int n = 0;
        int[] kept = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            int id = typeOf(list[i]);
            // Empty positions (id -1) are skipped before any property lookup.
            if (id >= 0 && property(id, field) == value) {
                kept[n++] = list[i];
            }
        }
        // Returns null, not an empty array, so callers must check for null.
        if (n == 0) {
            return null;
        }
        int[] result = new int[n];
        System.arraycopy(kept, 0, result, 0, n);
        return result;
    }

    // ---- sell and use

    public static int getSellPrice(int index) {
        // Integer halving: a price of 15 sells for 7.
        return MagicData.getPrice(typeOf(index)) / 2;
    }

    public static void sellItem(int index, int count) {
        // Asking to sell more than the position holds sells only what is there. Example: sell
        // price 50 and count 3 add 150.
        if (count > countOf(index)) {
            count = countOf(index);
        }
        // The price is read before changeCount, because emptying the position would make typeOf
        // return -1.
        money += getSellPrice(index) * count;
        changeCount(index, -count);
    }

    /**
     * Uses the item at a bag position. Equipment is worn (the worn piece goes back to the bag);
     * consumables restore HP/MP. Returns 0 done, 3 HP already full, 4 MP already full, 5 both
     * full, 6 not usable (or level too low).
     */
    public static int useItem(int index) {
        int id = typeOf(index);
        int kind = MagicData.column(id, MagicData.KIND);
        if (kind == MagicData.KIND_EQUIP) {
            // Compares the item's first level value with player 0's level.
            if (MagicData.getLevels(id)[0] > SkillStore.level[0]) {
                return 6;
            }
            // equipItem is given the index while the record is still in place; the position is
            // emptied only afterwards.
            SkillStore.equipItem(MagicData.getSlot(id), index);
            bag.setElementAt(null, index);
            return 0;
        }
        if (kind != MagicData.KIND_USE) {
            return 6;
        }
        int hpGain = MagicData.column(id, MagicData.HP_GAIN);
        int mpGain = MagicData.column(id, MagicData.MP_GAIN);
        boolean hpFull = SkillStore.hp[0] >= SkillStore.getMaxHp(0, -1);
        boolean mpFull = SkillStore.mp[0] >= SkillStore.getMaxMp(0);
        // With both gains, the item is used unless both HP and MP are full; the early returns fire
        // only when nothing can be restored.
        if (hpGain > 0 && mpGain > 0) {
            if (hpFull && mpFull) {
                return 5;
            }
        } else if (hpGain > 0) {
            if (hpFull) {
                return 3;
            }
        } else if (mpGain > 0) {
            if (mpFull) {
                return 4;
            }
        } else {
            return 6;
        }
        if (hpGain > 0) {
            SkillStore.addHp(0, hpGain);
        }
        if (mpGain > 0) {
            SkillStore.addMp(0, mpGain);
        }
        changeCount(index, -1);
        return 0;
    }

    // ---- enchants

    /** New enchant record with field set to value; returns its id. */
    public static int create(int field, int value) {
        int[] e = new int[12];
        // field must be 0 to 11.
        e[field] = value;
        enchants.addElement(e);
        // Ids are 1-based: the first record gets id 1, which leaves 0 and -1 free to mean none.
        return enchants.size();
    }

    public static int createEnchant(int field, int value) {
        return create(field, value);
    }

    private static int[] enchant(int id) {
        // Id 0, -1 or one past the end gives null, and bonus reads that as 0.
        return id >= 1 && id <= enchants.size() ? (int[]) enchants.elementAt(id - 1) : null;
    }

    public static void setValue(int id, int field, int value) {
        int[] e = enchant(id);
        if (e != null) {
            e[field] = value;
        }
    }

    public static void setEnchantValue(int id, int field, int value) {
        setValue(id, field, value);
    }

    /** Adds value to a field of enchant id; with no enchant yet (-1) creates one. Returns the id. */
    public static int addEnchant(int id, int field, int value) {
        int[] e = enchant(id);
        if (e == null) {
            // A new record gets a new id, and the caller must store it on the item.
            return create(field, value);
        }
        e[field] += value;
        return id;
    }

    private static int bonus(int id, int field) {
        int[] e = enchant(id);
        return e == null ? 0 : e[field];
    }

    public static int hpBonus(int id) {
        return bonus(id, 1);
    }

    public static int mpBonus(int id) {
        return bonus(id, 2);
    }

    public static int defenseBonus(int id) {
        return bonus(id, 3);
    }

    public static int agilityBonus(int id) {
        return bonus(id, 4);
    }

    public static int critBonus(int id) {
        return bonus(id, 5);
    }

    public static int evadeBonus(int id) {
        return bonus(id, 6);
    }

    public static int attackBonus(int id) {
        return bonus(id, 11);
    }

    // ---- record store

    /** Writes enchants (int count, 12 ints each) then the filled bag positions (int count, 6 ints each). */
    public static void saveItems(int slot) {
        lastSlot = slot;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(enchants.size());
            for (int i = 0; i < enchants.size(); i++) {
                int[] e = (int[]) enchants.elementAt(i);
                for (int j = 0; j < e.length; j++) {
                    dos.writeInt(e[j]);
                }
            }
            // The filled positions are counted first because the count is written before them.
            // Empty positions are not saved, so loading packs the bag and positions can change.
            int n = 0;
            for (int i = 0; i < bag.size(); i++) {
                if (bag.elementAt(i) != null) {
                    n++;
                }
            }
            dos.writeInt(n);
            for (int i = 0; i < bag.size(); i++) {
                int[] r = record(i);
                if (r != null) {
                    for (int j = 0; j < r.length; j++) {
                        dos.writeInt(r[j]);
                    }
                }
            }
            byte[] data = baos.toByteArray();
            dos.close();
            SaveManager.writeRecord("SGRZ_Item" + slot, data);
        } catch (Exception e) {
            // ignore
        }
    }

    /** Writes the bag to the slot last saved or loaded. */
    public static void commit() {
        // Before any save or load, this writes to slot 0.
        saveItems(lastSlot);
    }

    /** Empties the bag and reads it back from the slot's store, if it has a record. */
    public static void loadItems(int slot) {
        lastSlot = slot;
        // The bag is emptied first, so a missing record leaves it empty. A read error keeps
        // whatever was read before it.
        clearItems();
        try {
            RecordStore rs = RecordStore.openRecordStore("SGRZ_Item" + slot, true);
            if (rs.getNumRecords() > 0) {
                // Record ids start at 1, so this is the first and only record written.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // The read order must match saveItems: enchants first, then bag records.
                int n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    int[] e = new int[12];
                    for (int j = 0; j < e.length; j++) {
                        e[j] = dis.readInt();
                    }
                    enchants.addElement(e);
                }
                n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    int[] r = new int[6];
                    for (int j = 0; j < r.length; j++) {
                        r[j] = dis.readInt();
                    }
                    bag.addElement(r);
                }
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }
}
