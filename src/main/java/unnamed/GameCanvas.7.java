package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Face 0, style 0, size 8 is the system face, plain, small.
   */
  public static Font font = Font.getFont(0, 0, 8);
  public static final int SCREEN_WIDTH;
  public static final int SCREEN_HEIGHT;
  public boolean running;
  public boolean paused;
  public boolean ready;
  public static int gameState;
  public static MainMidlet midlet;
  public static int frameCounter;
  public int keyCode;
  public static String[] menuItems;
  public int selectedItem;
  public static int[][] valueTable;
  public static int score;
  public static int level;
  public static int[] stats;
  public static boolean soundEnabled;
  public static int menuState;
  public static boolean loading;
  public static Image backgroundImage;
  public static boolean vibrationEnabled;
  public static boolean musicEnabled;
  public static String message;
  public static int cameraX3;
  public static int cameraY2;
  /**
   * Must satisfy tileWidth == 1 << tileWidthShift, since positions mix shifts and multiplies.
   */
  public static int tileWidthShift;
  public static int tileHeightShift;
  public static short[][][] tileLayers;
  public static Image[] tilesetImages;
  public static byte[] tilesetColumns;
  public static int mapRows;
  public static int mapColumns;
  public static int tileWidth;
  public static int tileHeight;
  public static int isoOffsetX;
  public static int isoOffsetY;
  public static int bufferRows;
  public static int bufferColumns;
  public static int isoMapRows;
  public static int isoMapColumns;
  public static int isoTileWidth;
  public static int isoTileHeight;
  public static Random random;
  public static String[] texts;
  public static byte[] sceneData;
  public static int sceneByteCount;
  public static byte[] sceneBytes;
  public static int sceneObjectCount;
  public static int sceneShortCount;
  public static short[] sceneShorts;
  public static int[] sceneObjectOffsets;
  public static short[] sceneObjectBounds;
  public static int scriptCount;
  public static short[] scriptIds;
  public static short[] scriptLengths;
  public static short[][] scriptCommandIds;
  public static byte[][][] scriptCommandData;
  public static Image[] animationImages;
  public static Animation[] animations;
  public static int animationCount;
  public static int[] animationFlags;
  public static final Object[] imageCache;
  public static Actor[] actors;
  public static Actor[] visibleActors;
  public static int dialogIndex;
  public static int actorCount;
  public static int actorCapacity;
  public static int freeActorIndex;
  public static int pooledActorCount;
  public static byte[] packIndex;
  public static int packEntryCount;
  public static Player[] soundPlayers;
  public static long soundLoadTime;

  // A map cell holds the tile index plus one in its low 12 bits and the transform in its high 4 bits.
  private static void drawTileLayers(Graphics graphics, int startColumn, int startRow, int endColumn, int endRow, boolean wrapped, int offsetX, int offsetY)
  {
    graphics.setColor(0);
    if (wrapped)
    {
      for (int row = startRow; row <= endRow; row++)
      {
        for (int column = startColumn; column <= endColumn; column++)
        {
          short cell = tileLayers[0][row][column];
          // Zero in the low 12 bits means an empty cell, which gives -1 and is not drawn. For
          // example, cell 0x2005 gives tile 4 with transform 2.
          int tile = (cell & 0xfff) - 1;
          int transform = (cell & 0xf000) >> 12;
          // In wrapped mode positions wrap modulo the buffer size, and offsetX/offsetY are not
          // used.
          int x = column % bufferColumns << tileWidthShift;
          int y = row % bufferRows << tileHeightShift;
          // This assumes tileWidth == 1 << tileWidthShift. With 8 tileset columns and 16 px tiles,
          // tile 10 is read from (32, 16).
          int sourceX = tile % tilesetColumns[0] << tileWidthShift;
          int sourceY = tile / tilesetColumns[0] << tileHeightShift;
          if (tile >= 0) {
            graphics.drawRegion(tilesetImages[0], sourceX, sourceY, tileWidth, tileHeight, transform, x, y, 0);
          }
          short upperCell = tileLayers[1][row][column];
          int upperTile = (upperCell & 0xfff) - 1;
          int upperTransform = (upperCell & 0xf000) >> 12;
          int upperX = column % bufferColumns << tileWidthShift;
          int upperY = row % bufferRows << tileHeightShift;
          int upperSourceX = upperTile % tilesetColumns[1] << tileWidthShift;
          int upperSourceY = upperTile / tilesetColumns[1] << tileHeightShift;
          if (upperTile >= 0) {
            graphics.drawRegion(tilesetImages[1], upperSourceX, upperSourceY, tileWidth, tileHeight, upperTransform, upperX, upperY, 0);
          }
        }
      }
      return;
    }
    for (int row = startRow; row <= endRow; row++)
    {
      for (int column = startColumn; column <= endColumn; column++)
      {
        short cell = tileLayers[0][row][column];
        int tile = (cell & 0xfff) - 1;
        int transform = (cell & 0xf000) >> 12;
        int x = column * tileWidth - offsetX;
        int y = row * tileHeight - offsetY;
        int sourceX = tile % tilesetColumns[0] << tileWidthShift;
        int sourceY = tile / tilesetColumns[0] << tileHeightShift;
        if (tile >= 0) {
          graphics.drawRegion(tilesetImages[0], sourceX, sourceY, tileWidth, tileHeight, transform, x, y, 0);
        }
        short upperCell = tileLayers[1][row][column];
        int upperTile = (upperCell & 0xfff) - 1;
        int upperTransform = (upperCell & 0xf000) >> 12;
        int upperX = (column << tileWidthShift) - offsetX;
        int upperY = (row << tileHeightShift) - offsetY;
        int upperSourceX = upperTile % tilesetColumns[1] << tileWidthShift;
        int upperSourceY = upperTile / tilesetColumns[1] << tileHeightShift;
        if (upperTile >= 0) {
          graphics.drawRegion(tilesetImages[1], upperSourceX, upperSourceY, tileWidth, tileHeight, upperTransform, upperX, upperY, 0);
        }
      }
    }
  }

  private static void drawForegroundLayer(Graphics graphics)
  {
    if (tilesetImages == null) {
      return;
    }
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int cameraX = cameraX3;
    int cameraY = cameraY2;
    // The visible range uses a fixed 240x320 area, not the clip. The camera must keep endRow and
    // endColumn inside the map, since no bounds check is made.
    int startColumn = cameraX >> tileWidthShift;
    int endColumn = cameraX + 240 >> tileWidthShift;
    int startRow = cameraY / tileHeight;
    int endRow = cameraY + 320 >> tileHeightShift;
    for (int row = startRow; row <= endRow; row++)
    {
      for (int column = startColumn; column <= endColumn; column++)
      {
        short cell = tileLayers[2][row][column];
        int tile = (cell & 0xfff) - 1;
        int transform = (cell & 0xf000) >> 12;
        int x = (column << tileWidthShift) - cameraX;
        int y = (row << tileHeightShift) - cameraY;
        int sourceX = tile % tilesetColumns[2] << tileWidthShift;
        int sourceY = tile / tilesetColumns[2] << tileHeightShift;
        if (tile >= 0) {
          drawRegionClipped(graphics, tilesetImages[2], sourceX, sourceY, tileWidth, tileHeight, transform, x, y, 0);
        }
      }
    }
    // Restores the clip size read on entry. The origin is always set back to 0,0.
    graphics.setClip(0, 0, clipWidth, clipHeight);
  }

  // Returns the isometric cell under a point, packed as column << 16 | row.
  private static int isoCellAt(int x, int y)
  {
    // Point-in-diamond test. Each rectangle of the grid has a diamond centred in it, and a point
    // inside that diamond belongs to an even row. Otherwise it belongs to the odd row, offset by
    // half a tile. With w=32 and h=16, the point (30,14) lies outside the diamond and maps to
    // column 0, row 1.
    int centerX = x / isoTileWidth * isoTileWidth + isoTileWidth / 2;
    int centerY = y / isoTileHeight * isoTileHeight + isoTileHeight / 2;
    int distanceX = (x - centerX) * isoTileHeight / 2;
    int distanceY = (y - centerY) * isoTileWidth / 2;
    int column;
    int row;
    if (Math.abs(distanceX) + Math.abs(distanceY) <= isoTileWidth * isoTileHeight / 4)
    {
      column = x / isoTileWidth;
      row = y / isoTileHeight * 2;
    }
    else
    {
      int shiftedX = x - isoTileWidth / 2;
      int shiftedY = y - isoTileHeight / 2;
      column = shiftedX / isoTileWidth;
      row = shiftedY / isoTileHeight * 2 + 1;
    }
    return column << 16 | row;
  }

  private static int isoCellFromWorld(int x, int y)
  {
    int shiftedX = x + isoOffsetX;
    int shiftedY = y + (isoOffsetY + (isoTileHeight >> 1));
    int halfWidth = isoTileWidth >> 1;
    int halfX = shiftedX >> 1;
    // The two diagonal coordinates are combined with + rather than |. A negative low half
    // therefore carries into the high half.
    return ((shiftedY + halfX) / halfWidth << 16) + (shiftedY - halfX) / halfWidth;
  }

  private static int gridCellAt(int x, int y)
  {
    // Packs column << 16 | row. Both must be non-negative and below 65536 to unpack cleanly.
    return x / tileWidth << 16 | y / tileHeight;
  }

  public static int getTile(int x, int y, int layer, boolean isometric, boolean byCell)
  {
    if (byCell)
    {
      if (x >= 0 && y >= 0 && x < mapColumns && y < mapRows) {
        // The raw cell minus one is returned. Transform bits in the high nibble are not masked off
        // here.
        return tileLayers[layer][y][x] - 1;
      }
      return -1;
    }
    if (layer == 3)
    {
      int cell = gridCellAt(x, y);
      if (isometric) {
        cell = isoCellAt(x, y);
      }
      // The arithmetic shift keeps the column's sign.
      int column = (cell & ~0xffff) >> 16;
      int row = cell & 0xffff;
      if (column >= 0 && row >= 0 && column < isoMapColumns && row < isoMapRows) {
        return tileLayers[layer][row][column] - 1;
      }
      return -1;
    }
    int cell = gridCellAt(x, y);
    int column = (cell & ~0xffff) >> 16;
    int row = cell & 0xffff;
    if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows) {
      return tileLayers[layer][row][column] - 1;
    }
    return -1;
  }

  // Draws each character as a glyph from a strip of digits; '/', '+', '%' and '-' follow the '9'.
  public static void drawNumber(Graphics graphics, Image image, String text, int x, int y, int glyphWidth, int spacing)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    for (int index = 0; index < text.length(); index++)
    {
      // A one-character string's hashCode is that character's code, so this yields the char value.
      // '/', '+', '%' and '-' are then moved onto the slots 58 to 61, right after '9'.
      int code = text.substring(index, index + 1).hashCode();
      int glyphX = index * (glyphWidth + spacing) + x;
      int glyphY = y;
      if (code == 47) {
        code = 58;
      } else if (code == 43) {
        code = 59;
      } else if (code == 37) {
        code = 60;
      } else if (code == 45) {
        code = 61;
      }
      int glyph = code - 48;
      // Each glyph is drawn by clipping to one cell and shifting the whole strip left. For "2"
      // with glyphWidth 8 the strip is drawn 16 px left, so only the third glyph shows. Characters
      // outside the mapped set fall outside the strip.
      graphics.setClip(glyphX, glyphY, glyphWidth, image.getHeight());
      // Anchor 20 is TOP | LEFT.
      graphics.drawImage(image, glyphX - glyph * glyphWidth, glyphY, 20);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void drawNumberRightAligned(Graphics graphics, Image image, String text, int x, int y, int glyphWidth, int spacing)
  {
    // x is the right edge. Three characters with glyphWidth 8 and spacing 1 start at x - 27.
    drawNumber(graphics, image, text, x - text.length() * (glyphWidth + spacing), y, glyphWidth, spacing);
  }

  public static int randomInRange(int mode, int min, int max)
  {
    if (min <= 0 & max <= 0) {
      return 0;
    }
    int result = 0;
    int upper = max;
    // Unsigned shift gives a non-negative value. max must differ from min, or the modulo divides
    // by zero.
    int positive = random.nextInt() >>> 1;
    int value;
    switch (mode)
    {
    case 0:
      // Result is in [min, max). For example, min 5 and max 10 give 5 to 9.
      value = positive % (upper - min) + min;
      break;
    case 1:
      // Result is in -(max-1) to -min. For example, -9 to -5.
      value = -positive % (upper - min) - min;
      break;
    case 2:
      {
        int next = random.nextInt();
        // Java's % keeps the dividend's sign, so both branches land in the same magnitude range
        // with opposite signs.
        value = next < 0 ? next % (upper - min) - min : next % (upper - min) + min;
        break;
      }
    case 3:
      // Three separate draws are used here: one picks the branch and a fresh one gives the value.
      value = random.nextInt() < 0 ? random.nextInt() % (upper - min) - min : random.nextInt() % (upper - min) + min;
      break;
    // Unknown modes return 0.
    default:
      return result;
    }
    result = value;
    return result;
  }

  private static String getText(int index)
  {
    if (texts != null) {
      // Once loadTexts has run, strings come from memory. If a read error occurred after the
      // count, some entries are still null.
      return texts[index];
    }
    String text = "";
    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
    try
    {
      // Skips the count, then reads past index strings in order. On failure an empty string is
      // returned.
      stream.readUnsignedShort();
      for (int i = 0; i < index; i++) {
        stream.readUTF();
      }
      return stream.readUTF();
    }
    catch (Exception ex)
    {
      log("s");
    }
    finally
    {
      try
      {
        stream.close();
        packIndex = null;
        System.gc();
      }
      catch (IOException ex)
      {
      }
    }
    return text;
  }

  private static void loadTexts()
  {
    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
    try
    {
      int count = stream.readUnsignedShort();
      texts = new String[count];
      for (int i = 0; i < count; i++) {
        texts[i] = stream.readUTF();
      }
    }
    catch (Exception ex)
    {
      log("s");
    }
    finally
    {
      try
      {
        stream.close();
        packIndex = null;
        System.gc();
      }
      catch (IOException ex)
      {
      }
    }
  }

  private static void loadScene(int index)
  {
    DataInputStream stream = null;
    try
    {
      stream = openPackEntry("/c.bin", index);
      // packEntrySize reads packIndex, and every close path here sets it to null, so the size has
      // to be taken while the stream is still open.
      int size = packEntrySize(index);
      sceneData = new byte[size];
      stream.readFully(sceneData, 0, size);
    }
    catch (Exception ex)
    {
      log("scene");
    }
    finally
    {
      if (stream != null)
        try
        {
          stream.close();
          packIndex = null;
          System.gc();
        }
        catch (IOException ex)
        {
        }
    }
  }

  private static int parseSceneHeader()
  {
    int offset = 0;
    // Header layout is a 1-byte count N and N bytes, a 2-byte count and that many shorts, then a
    // 2-byte object count. readByte is signed, so N above 127 makes the array size negative.
    sceneByteCount = readByte(sceneData, 0);
    offset++;
    sceneBytes = new byte[sceneByteCount];
    for (int i = 0; i < sceneByteCount; i++)
    {
      sceneBytes[i] = readByte(sceneData, offset);
      offset++;
    }
    sceneShortCount = readInt(sceneData, offset, 2);
    offset += 2;
    sceneShorts = new short[sceneShortCount];
    int shortIndex = 0;
    while (shortIndex < sceneShortCount)
    {
      sceneShorts[shortIndex] = (short) readInt(sceneData, offset, 2);
      shortIndex++;
      offset += 2;
    }
    sceneObjectCount = readInt(sceneData, offset, 2);
    offset += 2;
    sceneObjectOffsets = new int[sceneObjectCount];
    sceneObjectBounds = new short[sceneObjectCount * 4];
    for (int i = 0; i < sceneObjectCount; i++)
    {
      sceneObjectOffsets[i] = offset;
      // Each object record begins with a 2-byte length L and spans 6 + L bytes. Its four bound
      // shorts sit at record offsets 14, 16, 18 and 20.
      sceneObjectBounds[i * 4] = (short) readInt(sceneData, offset + 10 + 3 + 1, 2);
      sceneObjectBounds[i * 4 + 1] = (short) readInt(sceneData, offset + 12 + 3 + 1, 2);
      sceneObjectBounds[i * 4 + 2] = (short) readInt(sceneData, offset + 14 + 3 + 1, 2);
      sceneObjectBounds[i * 4 + 3] = (short) readInt(sceneData, offset + 16 + 3 + 1, 2);
      offset += 6 + readInt(sceneData, offset, 2);
    }
    // Scene objects take actor indices 0 to count-1.
    actorCount = sceneObjectCount;
    // Returns the offset where the script section starts.
    return offset;
  }

  private static void clearSceneHeader()
  {
    sceneByteCount = 0;
    sceneBytes = null;
    sceneObjectCount = 0;
    sceneShortCount = 0;
    sceneShorts = null;
    sceneObjectOffsets = null;
    sceneObjectBounds = null;
  }

  private static void clearScripts()
  {
    scriptCount = 0;
    scriptIds = null;
    scriptLengths = null;
    scriptCommandIds = null;
    scriptCommandData = null;
  }

  private static int parseScripts(int offset)
  {
    scriptCount = readByte(sceneData, offset);
    // With a count of zero the script arrays are left as they were, so clearScripts must run first
    // if old scripts should go.
    if (scriptCount == 0) {
      return offset + 1;
    }
    offset++;
    scriptIds = new short[scriptCount];
    scriptLengths = new short[scriptCount];
    scriptCommandIds = new short[scriptCount][];
    scriptCommandData = new byte[scriptCount][][];
    for (int script = 0; script < scriptCount; script++)
    {
      scriptIds[script] = readShort(sceneData, offset);
      offset += 2;
      byte length = readByte(sceneData, offset);
      offset++;
      scriptLengths[script] = (short) length;
      scriptCommandIds[script] = new short[length];
      scriptCommandData[script] = new byte[length][];
      for (int command = 0; command < length; command++)
      {
        scriptCommandIds[script][command] = readShort(sceneData, offset);
        offset += 2;
        byte dataLength = readByte(sceneData, offset);
        offset++;
        // Command data is sized in units of 10 bytes: a count of 3 reads 30 bytes. Counts above
        // 127 read as negative.
        scriptCommandData[script][command] = new byte[dataLength * 10];
        copyBytes(sceneData, offset, scriptCommandData[script][command]);
        offset += scriptCommandData[script][command].length;
      }
    }
    return offset;
  }

  public static void clearAnimations()
  {
    animationImages = null;
    animations = null;
    animationCount = 0;
    animationFlags = null;
  }

  private static Animation loadAnimation(int index)
  {
    DataInputStream stream = null;
    // The first call only reads the total count and allocates the tables. Entries are then loaded
    // one at a time on demand.
    if (animations == null)
    {
      try
      {
        stream = openResource("/a.bin");
        animationCount = stream.readShort();
        animations = new Animation[animationCount];
        animationFlags = new int[animationCount];
      }
      catch (Exception ex)
      {
      }
      finally
      {
        if (stream != null)
          try
          {
            stream.close();
            // Set to null so the finally below does not close this stream again.
            stream = null;
            packIndex = null;
            System.gc();
          }
          catch (IOException ex)
          {
          }
      }
    }
    try
    {
      if (animations[index] == null)
      {
        stream = openPackEntry("/a.bin", index);
        // Skips a 2-byte value at the head of each entry.
        stream.readUnsignedShort();
        Animation animation = new Animation();
        animation.load(stream);
        animations[index] = animation;
        animationFlags[index] = animation.flags;
      }
      // Runs even for a cached animation, so actors using it get their frame arrays rebuilt.
      loadAnimationImages(index, false);
    }
    catch (Exception ex)
    {
      log("anim");
    }
    finally
    {
      if (stream != null)
        try
        {
          stream.close();
          packIndex = null;
          System.gc();
        }
        catch (IOException ex)
        {
        }
    }
    return animations[index];
  }

  private static void loadAnimationImages(int index, boolean packed)
  {
    if (animationImages == null) {
      animationImages = new Image[Assets.imageNames.length];
    }
    Animation animation = animations[index];
    // Flag bit 1 marks an animation with no images. collectDrawable also skips it.
    if ((animation.flags & 1) == 0)
    {
      for (int i = 0; i < animation.imageIds.length; i++)
      {
        int imageId = animation.imageIds[i];
        // Image slots are indexed by image id and shared across animations, so each image loads
        // once.
        if (animationImages[imageId] == null)
        {
          if (packed)
          {
            DataInputStream stream = null;
            try
            {
              stream = openPackEntry("/ai.bin", imageId);
              // A packed image entry is a 2-byte length followed by the encoded image.
              int length = stream.readUnsignedShort();
              byte[] data = new byte[length];
              stream.read(data);
              animationImages[imageId] = Image.createImage(data, 0, length);
            }
            catch (Exception ex)
            {
            }
            finally
            {
              if (stream != null)
                try
                {
                  stream.close();
                  packIndex = null;
                  System.gc();
                }
                catch (IOException ex)
                {
                }
            }
          }
          else
          {
            try
            {
              animationImages[imageId] = Image.createImage(new StringBuffer("/").append(Assets.imageNames[imageId]).toString());
            }
            catch (Exception ex)
            {
              log("   error animation image");
            }
          }
        }
      }
      for (int i = 0; i < actorCount; i++)
      {
        if (actors[i] != null && actors[i].animation != null && actors[i].animationId == index)
        {
          actors[i].frameImages = new Image[animation.imageIds.length];
          for (int frame = 0; frame < animation.imageIds.length; frame++) {
            actors[i].frameImages[frame] = animationImages[animation.imageIds[frame]];
          }
        }
      }
    }
  }

  private static void unloadAnimationImages(int index)
  {
    if (animations == null) {
      return;
    }
    Animation animation = animations[index];
    // Slots are shared by id, so any other animation using these ids loses the images until they
    // are reloaded.
    for (int i = 0; i < animation.imageIds.length; i++)
    {
      int imageId = animation.imageIds[i];
      animationImages[imageId] = null;
      for (int actor = 0; actor < actorCount; actor++)
      {
        if (actors[actor].animationId == index) {
          actors[actor].frameImages = null;
        }
      }
    }
    System.gc();
  }

  public static Image getImage(int index)
  {
    // A failed load leaves the slot null, so the next call tries again.
    if (imageCache[index] == null)
      try
      {
        imageCache[index] = Image.createImage(ImagePaths.names[index]);
      }
      catch (IOException ex)
      {
        log(new StringBuffer("!!! ").append(ImagePaths.names[index]).toString());
      }
    return (Image) imageCache[index];
  }

  private static void releaseImage(Image image)
  {
    // Only the first matching slot is cleared.
    if (image != null)
      for (int i = 0; i < imageCache.length; i++)
        if (image.equals(imageCache[i]))
        {
          imageCache[i] = null;
          return;
        }
  }

  public static void clearImage(int index)
  {
    imageCache[index] = null;
  }

  private static void resetActors()
  {
    dialogIndex = 0;
    actorCount = 0;
    // Requires createActorPool to have run. Actor objects are reused, and slot -1 marks them as
    // free.
    for (int i = 0; i < actorCapacity; i++)
    {
      actors[i].reset();
      actors[i].frameImages = null;
      actors[i].slot = -1;
    }
  }

  private static void createActorPool()
  {
    dialogIndex = 0;
    actorCount = 0;
    actors = new Actor[actorCapacity];
    visibleActors = new Actor[actorCapacity];
    for (int i = 0; i < actorCapacity; i++)
    {
      actors[i] = new Actor();
      actors[i].slot = -1;
    }
    // Pooled spawns take slots from the end of the array downward. With a capacity of 40, the
    // first one uses index 39.
    freeActorIndex = actorCapacity;
    pooledActorCount = 0;
  }

  public static Actor spawnActor(int animationId, int variant, boolean pooled)
  {
    loadAnimation(animationId);
    loadAnimationImages(animationId, false);
    Actor actor;
    if (pooled)
    {
      // There is no bound check. Pooled spawns must not reach the scene objects at the low
      // indices.
      freeActorIndex--;
      actor = actors[freeActorIndex].setup(freeActorIndex, animationId, variant);
      actors[freeActorIndex].prepare();
      pooledActorCount++;
    }
    else
    {
      // A non-pooled actor is not stored in actors. It reuses the current freeActorIndex as its
      // slot without consuming it.
      actor = new Actor();
      actor.setup(freeActorIndex, animationId, variant);
      actor.prepare();
    }
    return actor;
  }

  private static void swapActors(Actor[] list, int first, int second)
  {
    Actor actor = list[second];
    list[second] = list[first];
    list[first] = actor;
  }

  public static Actor getActor(int index)
  {
    return actors[index];
  }

  private static void removeActor(int index)
  {
    // Scene objects keep their array position and slot so their scene index stays valid. Flag 28
    // is set on them instead.
    if (index < sceneObjectCount)
    {
      int slot = index;
      actors[index].reset();
      actors[index].slot = slot;
      actors[index].setFlag(28, true);
    }
    else
    {
      for (int i = index; i < actorCount && index < actorCount; i++)
      {
        if (actors[i].slot > -1)
        {
          actors[i + 1].slot--;
          actors[i].slot = -1;
          actors[i].reset();
          Actor next = actors[i + 1];
          actors[i + 1] = actors[i];
          actors[i] = next;
        }
      }
      actorCount--;
    }
    updateVisibleActors();
  }

  private static void collectDrawable(int index)
  {
    Actor actor = actors[index];
    // Drawable means it has a slot, flag 80 is clear, and it has a loaded animation with images.
    if (actor.slot > -1 && !actor.hasFlag(80) && actor.animation != null && (actor.animation.flags & 1) == 0)
    {
      visibleActors[dialogIndex] = actor;
      dialogIndex++;
    }
  }

  public static void updateVisibleActors()
  {
    // dialogIndex is the count of visibleActors. Entries beyond it are left from earlier passes.
    dialogIndex = 0;
    for (int i = 0; i < actorCount; i++)
      collectDrawable(i);
  }

  private static void log(String text)
  {
    System.out.println(text);
  }

  private static DataInputStream openResource(String path)
  {
    return new DataInputStream(path.getClass().getResourceAsStream(path));
  }

  // Pack files start with a count and a table of 6-byte entries: a 4-byte end offset and a 2-byte alias.
  private static DataInputStream openPackEntry(String path, int index) throws Exception
  {
    // Pack files start with a 2-byte entry count and a table of 6-byte entries. Each entry holds a
    // 4-byte end offset and a 2-byte alias. Offsets count from the end of that table, because the
    // stream already sits there when skip runs.
    DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
    packEntryCount = stream.readUnsignedShort();
    packIndex = new byte[packEntryCount * 6];
    stream.readFully(packIndex, 0, packEntryCount * 6);
    short alias = (short) readInt(packIndex, index * 6 + 4, 2);
    int start;
    // An alias of -1 means the entry has its own data, starting where the previous entry ends. Any
    // other alias makes the entry start where the aliased entry starts. An end offset of -1 is
    // stepped over backwards until a real one turns up.
    if (alias == -1)
    {
      start = index > 0 ? readInt(packIndex, (index - 1) * 6, 4) : 0;
      int previous = index - 1;
      while (start == -1) {
        start = readInt(packIndex, previous-- * 6, 4);
      }
    }
    else
    {
      start = alias > 0 ? readInt(packIndex, (alias - 1) * 6, 4) : 0;
      int previous = alias - 1;
      while (start == -1) {
        start = readInt(packIndex, previous-- * 6, 4);
      }
    }
    stream.skip(start);
    return stream;
  }

  private static int packEntrySize(int index)
  {
    // Size is the entry's own end offset minus the previous entry's end. For example, ends of 120
    // and 200 give entry 1 a size of 80.
    int previousEnd = 0;
    if (index > 0) {
      previousEnd = readInt(packIndex, (index - 1) * 6, 4);
    }
    return readInt(packIndex, index * 6, 4) - previousEnd;
  }

  public static final int readInt(byte[] data, int offset, int length)
  {
    int value = 0;
    for (int i = 0; i < length; i++)
    {
      // Reads length bytes big-endian and unsigned. The bytes 0x01 0x2C give 300. A 2-byte value
      // only becomes signed when the caller casts it to short.
      value = value << 8 | data[offset + i] & 0xff;
    }
    return value;
  }

  public static short readShort(byte[] data, int offset)
  {
    // The high byte is signed, so 0xFF 0xFE gives -2.
    return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
  }

  public static byte readByte(byte[] data, int offset)
  {
    return data[offset];
  }

  private static byte[] copyBytes(byte[] source, int offset, byte[] target)
  {
    // Copies exactly target.length bytes.
    System.arraycopy(source, offset, target, 0, target.length);
    return target;
  }

  private static void loadSound(int index)
  {
    if (soundPlayers[index] == null)
    {
      DataInputStream stream = null;
      try
      {
        stream = openPackEntry("/sd.bin", index);
        // Taken before the finally block nulls packIndex.
        byte[] data = new byte[packEntrySize(index)];
        stream.readFully(data);
        InputStream input = new ByteArrayInputStream(data);
        // Sound entries are MIDI data, played from an in-memory copy.
        soundPlayers[index] = Manager.createPlayer(input, "audio/midi");
        soundPlayers[index].realize();
        VolumeControl control = (VolumeControl) soundPlayers[index].getControl("VolumeControl");
        // Volume level on the 0 to 100 scale.
        control.setLevel(80);
        input.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (stream != null)
          try
          {
            stream.close();
            packIndex = null;
            System.gc();
          }
          catch (IOException ex)
          {
          }
      }
      // Updated even when loading failed. A failed player stays null and is retried on the next
      // call.
      soundLoadTime = System.currentTimeMillis();
    }
  }
}
