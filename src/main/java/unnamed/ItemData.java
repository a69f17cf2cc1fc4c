package unnamed;

public final class ItemData {
	public String name;
	public String description;
	public byte kind;
	public byte level;
	public byte tier;
	public byte slot;
	public short cost;
	public short value;
	public byte count;
	public byte maxCount;
	public byte flags;
	public short range;
	public short power;
	public short cooldown;
	public byte gridX;
	public byte gridY;
	public byte iconIndex;
	public byte frameIndex;
	public byte spriteIndex;

	/**
	 * Name and description start as empty strings, so a new item never holds null there.
	 */
	public ItemData() {
		name = "";
		description = "";
	}
}
