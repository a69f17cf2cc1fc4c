/*
 * Describes one goods record and how it is copied. Templates live in GameCanvas.goods; the int
 * constructor and createItem both build independent copies through copyFrom, so changing a copy's
 * count or unlock state never reaches the template. Copies are shallow, but the only shared
 * objects are the name and description strings, which cannot change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of /goods.bin: equipment (kinds 0 to 9), consumable (10 restores, 11 revives), recipe
 * scroll (14) or other goods. A row whose category is 0 is also a recipe: it lists its materials
 * and is itself the item that crafting gives.
 */
public final class Item {
	// index in GameCanvas.goods; -1 marks an empty equipment slot
	public short id = -1;
	public String name;
	public String description;
	// stack size inside an ItemList
	public int count;
	public short price;
	// recipe learned
	public boolean unlocked;
	public int kind;
	// level needed to use or wear it
	public int level;
	// 0 = one target, anything else = the whole party
	public int scope;
	// the shop offers only phase 0
	public int phase;
	public int category;
	// recipe unlocked by a kind 14 scroll
	public int recipeId;

	// a consumable (kinds 10 and 11) keeps the HP and energy it restores in these two
	public int hpBonus;
	public int energyBonus;
	public int attackBonus;
	public int defenseBonus;
	public int speedBonus;
	public int evasionBonus;
	public int accuracyBonus;
	public int critBonus;
	public int luckBonus;

	public short materialA;
	public int materialACount;
	public short materialB;
	public int materialBCount;
	public short materialC;
	public int materialCCount;
	// crafting succeeds when a roll of 0 to 100 is not above this
	public int successRate;

	// spare byte of the goods record; nothing reads it
	public int extra1;

	/**
	 * Name and description start as empty strings, so an empty equipment slot can be drawn.
	 */
	public Item() {
		name = "";
		description = "";
	}

	/**
	 * Copy of the template GameCanvas.goods[id].
	 */
	public Item(int id) {
		this();
		// id must be a valid index into GameCanvas.goods with a non-null entry; otherwise the call
		// throws.
		copyFrom(GameCanvas.goods[id]);
	}

	public final Item createItem() {
		Item item = new Item();
		item.copyFrom(this);
		return item;
	}

	public final boolean isEquipment() {
		// Kinds 0 to 9 inclusive; -1 and kinds 10 and up are not equipment.
		return kind >= 0 && kind <= 9;
	}

	/**
	 * The icon of the item's kind, drawn with its top left corner at (x, y).
	 */
	public final void drawIcon(Graphics g, int x, int y) {
		// kind indexes itemIconIds directly, so a kind with no entry in that table draws nothing
		// instead of throwing.
		if (kind < 0 || kind >= GameCanvas.itemIconIds.length) {
			return;
		}

		Image icon = GameCanvas.getImage(GameCanvas.itemIconIds[kind]);

		// A missing image leaves the space blank.
		if (icon != null) {
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Copies every field, id and count included; a field added to the class must be added here
	 * too, or copies keep its default.
	 */
	private void copyFrom(Item src) {
		id = src.id;
		name = src.name;
		description = src.description;
		count = src.count;
		price = src.price;
		unlocked = src.unlocked;
		kind = src.kind;
		level = src.level;
		scope = src.scope;
		phase = src.phase;
		category = src.category;
		recipeId = src.recipeId;
		hpBonus = src.hpBonus;
		energyBonus = src.energyBonus;
		attackBonus = src.attackBonus;
		defenseBonus = src.defenseBonus;
		speedBonus = src.speedBonus;
		evasionBonus = src.evasionBonus;
		accuracyBonus = src.accuracyBonus;
		critBonus = src.critBonus;
		luckBonus = src.luckBonus;
		materialA = src.materialA;
		materialACount = src.materialACount;
		materialB = src.materialB;
		materialBCount = src.materialBCount;
		materialC = src.materialC;
		materialCCount = src.materialCCount;
		successRate = src.successRate;
		extra1 = src.extra1;
	}
}
