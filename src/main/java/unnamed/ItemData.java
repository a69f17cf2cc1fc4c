/*
 * Mutable record of one item's fields. The constructor sets name and description to empty strings
 * so they are never null, while all numeric fields start at zero.
 */
package unnamed;

public final class ItemData {
	public String name;
	public String description;
	public byte id;
	public byte level;
	public byte effectIndex;
	public byte effectSequence;
	public short attackBoost;
	public short value;
	public byte poisonPercent;
	public byte statusTurns;
	public byte cleanse;
	public short defenseBoost;
	public short power;
	public short energyCost;
	public byte scope;
	public byte inflicts;
	public byte fieldUse;
	public byte revives;
	public byte flashes;

	public ItemData() {
		name = "";
		description = "";
	}
}
