/*
 * A plain record: the text fields and required are filled from the table, and the other fields
 * change while playing. kind selects how progress is counted, per the three constants, and
 * targetId is read differently for each kind.
 */
package unnamed;

/**
 * One row of /task.bin plus the progress that is saved with the game. kind, progress and targetId
 * are set when a script accepts the quest.
 */
public final class Quest {
	/*
	 * Quest kinds, as given by the scripts that accept a quest (opcode 14). The values only have to
	 * be distinct and match the scripts: 0 = plain, 1 = collect, 2 = kill. A quest that was never
	 * accepted keeps kind 0.
	 */
	// no counter: no target or progress is shown and the quest never completes by count
	public static final int KIND_PLAIN = 0;
	// progress is the owned count of item targetId
	public static final int KIND_COLLECT = 1;
	// progress grows by one for each defeated enemy whose id is targetId
	public static final int KIND_KILL = 2;

	public String title;
	public String content;
	public String targetName;
	// the progress at which the quest is done
	public byte required;

	public boolean accepted;
	public boolean completed;
	public byte kind;
	public int progress;
	// item id for KIND_COLLECT, enemy id for KIND_KILL
	public short targetId;

	/**
	 * The text fields start as empty strings, never null.
	 */
	public Quest() {
		title = "";
		content = "";
		targetName = "";
	}
}
