/*
 * Static table mapping each UI image index to a resource path. Indexes are positions in paths, so
 * inserting or removing an entry shifts every later index and changes which image each caller
 * receives.
 */
package unnamed;

/** UI image table read by GameCanvas.getImage(index); the file names are our own, not the original game's. */
public final class ImagePaths {

	/**
	 * One complete resource path per image index, with the leading "/". getImage adds nothing to
	 * the entry, and the cache in GameCanvas is sized from this array's length.
	 */
	public static final String[] paths = new String[] {
		"/ui0.png", "/ui1.png", "/ui2.png", "/ui3.png", "/ui4.png",
		"/ui5.png", "/ui6.png", "/ui7.png", "/ui8.png", "/ui9.png",
		"/ui10.png", "/ui11.png", "/ui12.png", "/ui13.png", "/ui14.png",
		"/ui15.png", "/ui16.png", "/ui17.png", "/ui18.png", "/ui19.png",
		"/ui20.png", "/ui21.png", "/ui22.png", "/ui23.png", "/ui24.png",
		"/ui25.png", "/ui26.png", "/ui27.png", "/ui28.png", "/ui29.png",
		"/ui30.png", "/ui31.png", "/ui32.png", "/ui33.png", "/ui34.png",
		"/ui35.png", "/ui36.png", "/ui37.png", "/ui38.png", "/ui39.png",
		"/ui40.png", "/ui41.png", "/ui42.png", "/ui43.png", "/ui44.png",
		"/ui45.png", "/ui46.png", "/ui47.png", "/ui48.png", "/ui49.png",
		"/ui50.png", "/ui51.png", "/ui52.png", "/ui53.png", "/ui54.png",
		"/ui55.png", "/ui56.png", "/ui57.png", "/ui58.png" };

	/**
	 * No instances are made; the table is only reached through the class.
	 */
	private ImagePaths() {
	}
}
