/*
 * Plain data holder for one character or enemy record: loaders fill the public fields directly,
 * and the constructor only makes sure name and the ten skill slots are never null.
 */
package unnamed;

/**
 * One row of /NpcSkill.bin. Rows 0 to 2 are the party members, later rows are enemies.
 */
public final class FileEntry {
	public String name;
	// battle sprite animation id
	public short spriteId;
	// lowest level, also the level in fixed battles
	public byte minLevel;
	// highest level
	public byte maxLevel;
	// own row index, used as the enemy id
	public byte id;
	// skill ids, 0 or less = none. The file has one byte for each slot, so its records must hold 10.
	public byte[] skillIds;

	public FileEntry() {
		name = "";
		skillIds = new byte[10];
	}
}
