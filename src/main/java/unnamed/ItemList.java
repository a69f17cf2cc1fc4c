/*
 * Holds an item list and the cursor state the menus draw from. add and addById merge into stacks
 * by id, remove shrinks or drops a stack, and both keep cursor and scrollOffset valid through
 * fitScroll. navigate reads keys from GameCanvas and pages by pageSize, which setPage supplies.
 * items may be longer than count, and append grows it when full.
 */
package unnamed;

/**
 * A list of items shown a page at a time. Entries 0 to count - 1 of items are the list. A list
 * made with a slot count is a fixed row of equipment slots.
 */
public final class ItemList {
	public Item[] items;
	public int count;
	public int cursor;
	public int scrollOffset;
	// Rows per page. It stays 0 until setPage, and the menus show their empty-list text only when
	// it is 0.
	public int pageSize;

	public ItemList() {
		// Starts with room for eight; append grows the array as needed.
		items = new Item[8];
	}

	/**
	 * Every slot holds an empty item (id -1), so slots can be read without a null check.
	 */
	public ItemList(int slots) {
		items = new Item[slots];

		for (int i = 0; i < slots; i++) {
			items[i] = new Item();
		}

		// count equals the slot count from the start, so every slot belongs to the list even while
		// empty.
		count = slots;
	}

	public final boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Up and down move by one and wrap around at the ends, like the quest list. '*' and '#' move
	 * by a page, stopping at the first and last entry. Returns true if the cursor moved.
	 */
	public final boolean navigate() {
		if (count <= 0) {
			return false;
		}

		// A cursor left past the end, for example after a shorter list was put in place, is pulled
		// back before it moves.
		if (cursor >= count) {
			cursor = count - 1;
		}

		int old = cursor;
		// Without a page size each page key moves by one row.
		int page = pageSize > 0 ? pageSize : 1;

		if (GameCanvas.isKeyPressed(4)) {
			cursor = cursor > 0 ? cursor - 1 : count - 1;
		} else if (GameCanvas.isKeyPressed(8)) {
			cursor = cursor < count - 1 ? cursor + 1 : 0;
		} else if (GameCanvas.isKeyPressed(524288)) {
			cursor = cursor >= page ? cursor - page : 0;
			// scrollOffset moves by a whole page even when the cursor stopped at an end; fitScroll
			// then clamps it, so with 10 rows, page 4 and cursor 2, '*' gives cursor 0 and offset
			// -4, which becomes 0.
			scrollOffset -= page;
		} else if (GameCanvas.isKeyPressed(1048576)) {
			cursor = cursor + page < count ? cursor + page : count - 1;
			scrollOffset += page;
		} else {
			return false;
		}

		fitScroll();
		// False also when a key at an end changed nothing, such as '*' with the cursor already at
		// 0.
		return cursor != old;
	}

	public final Item current() {
		return count > 0 ? items[cursor] : null;
	}

	/**
	 * New list of the entries whose kind is one of kinds. The entries are shared, not copied.
	 */
	public final ItemList filterByTypes(int[] kinds) {
		ItemList list = new ItemList();

		for (int i = 0; i < count; i++) {
			for (int j = 0; j < kinds.length; j++) {
				// The break keeps an item from being added twice when kinds lists its kind twice.
				if (items[i].kind == kinds[j]) {
					list.append(items[i]);
					break;
				}
			}
		}

		return list;
	}

	/**
	 * Shows pageSize rows from row offset. The cursor is left alone; callers set it afterwards. The
	 * third value (25 from every caller) is not used.
	 */
	public final void setPage(int offset, int pageSize, int unused) {
		this.pageSize = pageSize;
		scrollOffset = offset;
	}

	/**
	 * Adds one of item. A stack with the same id grows by one; otherwise a copy with count 1 is
	 * appended, so templates from GameCanvas.goods are never changed. Null and empty items are
	 * ignored.
	 */
	public final void add(Item item) {
		if (item == null || item.id < 0) {
			return;
		}

		// Merging goes by id alone, so any two items with the same id share one stack.
		Item owned = findById(item.id);

		if (owned != null) {
			owned.count++;
			return;
		}

		Item copy = item.createItem();
		// The template's own count is copied along, so it is reset to one here.
		copy.count = 1;
		append(copy);
	}

	/**
	 * Takes one away from the stack with the same id as item, and drops the stack when none are
	 * left. Returns false for null or when no stack has that id.
	 */
	public final boolean remove(Item item) {
		if (item == null) {
			return false;
		}

		for (int i = 0; i < count; i++) {
			// Matching is by id, so any Item with that id takes from the stack, not only the same
			// object.
			if (items[i].id == item.id) {
				if (--items[i].count <= 0) {
					System.arraycopy(items, i + 1, items, i, count - i - 1);
					// The slot past the end keeps its old entry: the shop rewraps the description
					// of items[cursor] right after a sale, even when that sold the last one.
					count--;

					// Example: removing the last of 3 rows with cursor 2 leaves count 2 and cursor
					// 1; an emptied list gets cursor 0.
					if (cursor >= count) {
						cursor = count > 0 ? count - 1 : 0;
					}

					fitScroll();
				}

				return true;
			}
		}

		return false;
	}

	// puts item into an equipment slot
	public final void setAt(Item item, int slot) {
		items[slot] = item;
	}

	public final Item findById(int id) {
		for (int i = 0; i < count; i++) {
			if (items[i].id == id) {
				return items[i];
			}
		}

		return null;
	}

	/**
	 * Adds one of goods id. Returns false only when there is no such goods.
	 */
	public final boolean addById(int id) {
		if (GameCanvas.goods == null || id < 0 || id >= GameCanvas.goods.length || GameCanvas.goods[id] == null) {
			return false;
		}

		add(GameCanvas.goods[id]);
		return true;
	}

	public final void clear() {
		// Nulls the whole array, not only the first count slots, and keeps its length.
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}

		count = 0;
		cursor = 0;
		scrollOffset = 0;
	}

	private void append(Item item) {
		if (count == items.length) {
			// Grows 8 to 17, then 35, so one append never fails for lack of room.
			Item[] grown = new Item[items.length * 2 + 1];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}

		items[count++] = item;
	}

	// Keeps the page inside the list and the cursor on the page.
	private void fitScroll() {
		int page = pageSize > 0 ? pageSize : 1;

		// Example: 5 rows, page 4, offset 3 becomes 1, so the last page is full; with fewer rows
		// than a page this goes negative and the next check sets 0.
		if (scrollOffset > count - page) {
			scrollOffset = count - page;
		}
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		// The cursor wins over the clamps above: with page 4 and cursor 6, offset becomes 3,
		// showing rows 3 to 6.
		if (cursor < scrollOffset) {
			scrollOffset = cursor;
		} else if (cursor >= scrollOffset + page) {
			scrollOffset = cursor - page + 1;
		}
	}
}
