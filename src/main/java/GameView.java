/*
 * Serves as the full-screen canvas and static service layer for the game. It forwards key and
 * visibility events to the GameBase midlet, and it draws the midlet's frame with up to two command
 * labels along the bottom edge. It also loads packed resources, localized strings, sounds and
 * record-store saves. Pack files are read from the jar (source 0) or a record store (source 1),
 * and one pack at a time is cached in resourceData under the name in currentResource, with
 * extractEntry slicing entries out of it through an offset table. Call setMidlet first, because
 * loadMenus reads through the canvas instance, then loadMenus, because it creates itemTable,
 * playerCache and font and picks the starting language.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements PlayerListener {
   /**
    * Receives every forwarded key, paint, start and pause callback; replaced by each setMidlet
    * call.
    */
   private static GameBase midlet = null;

   /**
    * When true, hideNotify leaves the midlet running instead of calling pauseApp.
    */
   private static boolean pauseEnabled = false;
   /**
    * Set by activate(true) so the next showNotify is consumed once without calling startApp.
    */
   private static boolean skipResume = false;

   /**
    * An item id of -1 means the side is empty, and keyPressed and drawHud then ignore that side's
    * other fields.
    */
   private static int leftItemId;
   private static String leftLabel;
   private static Image leftImage;
   private static int leftItemRank;

   private static int rightItemId;
   private static String rightLabel;
   private static Image rightImage;
   private static int rightItemRank;

   // keys: 0x0000000|id -> text id, 0x1000000|id -> label, 0x2000000|id -> image, 0x3000000|id -> rank
   private static Hashtable itemTable;
   /**
    * Created in loadMenus and used by drawHud and getLabelHeight, so both need loadMenus to have
    * run.
    */
   private static Font font;
   /**
    * paint draws only while this is true, so repaints the system requests on its own draw nothing
    * and only repaintNow produces a frame.
    */
   private static boolean repainting;
   private static GameView instance;
   /**
    * Indexed by getPlayerType, which returns 0, so createPlayer always asks for audio/midi.
    */
   private static final String[] mimeTypes = new String[]{
      "audio/midi", "audio/wav", "audio/amr", "audio/mpeg"
   };
   private static final String[] fileExtensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
   /**
    * Maps Integer sound ids to prefetched players from loadSound, which startPlayer reuses.
    */
   private static Hashtable playerCache;
   private static Player soundPlayer = null;
   private static Player musicPlayer = null;
   /**
    * Kept with musicLoops so resumeMusic can rebuild a player that has been closed.
    */
   private static int musicId;
   /**
    * A mode of 0 means off for both effects and music; any other value means on.
    */
   private static int sfxMode;
   private static int musicMode;
   private static int musicLoops;
   /**
    * Selects where loadResource reads a pack from: 0 for the jar, 1 for a record store; any other
    * value loads nothing.
    */
   private static int resourceSource;
   /**
    * Reset to null when a load fails, so the next request for the same pack tries again.
    */
   private static String currentResource;
   private static byte[] resourceData;
   private static int languageIndex;
   private static String[] languageNames;
   /**
    * One row per language, holding string 0 and string 173 of that language.
    */
   private static String[][] languages;
   /**
    * Fifteen entries from resource "p", read 1-based through getString.
    */
   private static String[] strings;
   private static boolean saveDisabled = false;
   private static LinkPrompt linkPrompt;

   /**
    * Passing false to GameCanvas keeps key events flowing to keyPressed, keyReleased and
    * keyRepeated.
    */
   public GameView() {
      super(false);
      this.setFullScreenMode(true);   
   }

   public final void keyPressed(int keyCode) {
      // Key code -6 fires the left command item and -7 the right, as type 3. Either key is dropped
      // when its side is empty. Every other key goes to the midlet as type 0.
      if (keyCode != -6) {
         if (keyCode != -7) {
            midlet.handleKey(keyCode, 0);
         } else if (rightItemId != -1) {
            midlet.handleKey(rightItemId, 3);
         }
      } else if (leftItemId != -1) {
         midlet.handleKey(leftItemId, 3);
      }

   }

   private static int getPlayerType() {
	   return 0;
   }
   
   /**
    * Close failures are swallowed so the finally blocks of readRecord and writeRecord cannot
    * throw.
    */
   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   private static void stopPlayer(Player player) {
	   if (player != null) {
		   try {
			   player.stop();
			   // Rewinding to 0 makes the next start play from the beginning.
			   player.setMediaTime(0L);
		   } catch (Exception e) {
		   }
	   }

   }

   public static int getScreenHeight() {
      return instance.getHeight();
   }

   /**
    * Returns null for id -1; otherwise a stream over the entry bytes.
    */
   public static DataInputStream openArchive(int id) throws IOException {
      return id != -1 ? new DataInputStream(new ByteArrayInputStream(readPackedEntry(id))) : null;
   }

   /**
    * Only record 1 is read. A missing store (opened with create set to false) or any other failure
    * yields null.
    */
   public static byte[] readRecord(String name) {
      GameBase.lockStorage();
      byte[] data = null;

      RecordStore store = null;
      try {
    	  store = RecordStore.openRecordStore(name, false);
    	  data = store.getRecord(1);
      } catch (Exception e) {
      } finally {
         closeStore(store);
      }

      return data;
   }

   public static void setEffectsLevel(int mode) {
      sfxMode = mode;
      if (sfxMode == 0) {
         stopSound();
      }

   }

   // upper 16 bits select the pack file, lower 16 bits the entry in it
   private static byte[] readPackedEntry(int id) {
      // For example, id 65557 is 0x10015, which selects pack "r1" and entry 21.
      byte[] data = null;
      if (id != -1) {
         int pack = id >>> 16;
         int entry = id & 0xFFFF;
         // loadResource returns at once when this pack is already cached, so reading several
         // entries from one pack reads the file once.
         loadResource(new StringBuffer().append("r").append(pack).toString());
         data = extractEntry(entry);
      }

      return data;
   }

   /**
    * Any failure is swallowed and the last value assigned to player is returned, which is null
    * when createPlayer failed.
    */
   private static Player startPlayer(int id, int loops) {
      Player player = null;

      try {
         if ((player = (Player)playerCache.get(new Integer(id))) == null || player.getState() == Player.CLOSED) {
            player = createPlayer(id);
         }

         // State 300 is PREFETCHED. Prefetching again is skipped for a player that loadSound
         // already prepared.
         if (player.getState() != Player.PREFETCHED) {
            player.prefetch();
         }

         // MMAPI allows the loop count to be set only while the player is not started, so it must
         // come before start; -1 loops indefinitely.
         player.setLoopCount(loops);
         VolumeControl volume;
         if ((volume = (VolumeControl)player.getControl("VolumeControl")) != null) {
            // 100 is the top of the VolumeControl range, 0 to 100.
            volume.setLevel(100);
         }

         player.start();
      } catch (Exception e) {
      }

      return player;
   }

   public static int getLanguage() {
      return languageIndex;
   }

   public static String[][] getLanguages() {
      return languages;
   }

   /**
    * The prefetched player is cached under its id, so a later startPlayer skips both creation and
    * prefetch.
    */
   public static void loadSound(int id) {
      if (id != -1) {
         try {
            Player player;
            (player = createPlayer(id)).prefetch();
            playerCache.put(new Integer(id), player);
         } catch (Exception e) {
         }
      }

   }

   // pack layout: total length at 0, entry count at 4, entry offsets from 8
   private static byte[] extractEntry(int entry) {
      // The last entry runs to the end of the buffer; every other entry ends where the next
      // begins. With offsets 20, 50 and 90 and a total of 120, entry 1 is 40 bytes and entry 2 is
      // 30.
      int total = resourceData.length;
      int count = readInt(4);
      int offset = readInt(8 + entry * 4);
      int size;
      if (entry == count - 1) {
         size = total - offset;
      } else {
         size = readInt(8 + entry * 4 + 4) - offset;
      }

      byte[] data = new byte[size];
      System.arraycopy(resourceData, offset, data, 0, size);
      return data;
   }

   /**
    * One value replaces "%U". Several values replace "%0U", "%1U" and so on, once each. For
    * example, "Score %0U of %1U" with {"5","9"} gives "Score 5 of 9". Any exception, such as a
    * null values array, returns the template as far as it was replaced.
    */
   public static String formatText(String template, String[] values) {
      try {
         if (values.length == 1) {
            template = replaceFirst(template, "%U", values[0]);
         } else {
            for(int index = 0; index < values.length; ++index) {
               template = replaceFirst(template, new StringBuffer().append("%").append(index).append("U").toString(), values[index]);
            }
         }
      } catch (Exception e) {
      }

      return template;
   }

   /**
    * serviceRepaints blocks until paint returns, so the flag is true for the whole paint call and
    * false afterwards.
    */
   public static void repaintNow() {
      repainting = true;
      instance.repaint();
      instance.serviceRepaints();
      repainting = false;
   }

   public static void setSaveEnabled(boolean enabled) {
      saveDisabled = !enabled;
   }

   /**
    * After activate(true), the first showNotify is absorbed so that showing the canvas does not
    * restart the midlet.
    */
   public final void showNotify() {
      if (skipResume) {
         skipResume = false;
      } else {
         try {
            midlet.startApp();
         } catch (Throwable e) {
         }

      }
   }

   /**
    * Returns null for id -1; otherwise decodes the entry bytes as an image.
    */
   public static Image loadImage(int id) {
      Image image = null;
      if (id != -1) {
         byte[] data;
         image = Image.createImage(data = readPackedEntry(id), 0, data.length);
      }

      return image;
   }

   /**
    * Ranks are left as they are; an id of -1 alone marks a side empty.
    */
   public static void clearCommands() {
      leftItemId = -1;
      leftImage = null;
      leftLabel = null;
      rightItemId = -1;
      rightImage = null;
      rightLabel = null;
   }

   private static void loadResource(String name) {
      // A pack that is already cached is not read again; switching packs drops the previous pack's
      // bytes.
      if (!name.equals(currentResource)) {
         GameBase.lockStorage();
         currentResource = name;

         try {
            int length;
            int pos;
            InputStream in;
            switch(resourceSource) {
            case 0:
               // The jar form starts with a 4-byte big-endian total length that includes those
               // four bytes. The new array leaves its first four bytes zero, and only
               // resourceData.length is used as the total afterwards.
               resourceData = new byte[4];
               (in = instance.getClass().getResourceAsStream(name)).read(resourceData, 0, 4);
               length = readInt(0);
               pos = 4;
               resourceData = new byte[length];
               for(; pos < length; pos += in.read(resourceData, pos, length - pos)) {
               }

               in.close();
               break;
            case 1:
               resourceData = readRecord(name);
            }

            return;
         } catch (Exception e) {
            // Clearing both lets the next call retry instead of slicing stale data.
            currentResource = null;
            resourceData = null;
         }
      }
   }

   /**
    * Digit, star and pound keys are returned unchanged. Any other key goes through its game
    * action: FIRE becomes KEY_NUM5, UP KEY_NUM2, DOWN KEY_NUM8, LEFT KEY_NUM4 and RIGHT KEY_NUM6.
    * Anything else, or a failed lookup, gives 0.
    */
   public static int mapKey(int keyCode) {
	   int action;
      passThrough: {
         action = 0;
         if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
               break passThrough;
            }

            try {
               action = instance.getGameAction(keyCode);
            } catch (Exception e) {
            }

            if (action != 0) {
               return action == FIRE ? KEY_NUM5 : (action == UP ? KEY_NUM2 : (action == DOWN ? KEY_NUM8 : (action == LEFT ? KEY_NUM4 : (action == RIGHT ? KEY_NUM6 : 0))));
            }

            return 0;
         }
      }

      return keyCode;
   }

   public static int getLabelHeight() {
      // Font height plus 6 pixels of padding; a 14-pixel font gives 20.
      return font.getHeight() + 2 + 2 + 2;
   }

   public static int getSoundLevel() {
      return musicMode;
   }

   /**
    * One table holds four kinds of value, each in its own high-bit band. The label is read once,
    * for the current language, and changes only through updateItemLabel.
    */
   public static void registerCommand(int itemId, int textId, Image image, int rank) {
      // Item ids must fit in the low 24 bits, or their keys spill into another band.
      itemTable.put(new Integer(0 | itemId), new Integer(textId));
      // getText returns null for id -1 or a failed read, and Hashtable throws NullPointerException
      // on a null value, so textId must resolve to a string.
      itemTable.put(new Integer(16777216 | itemId), getText(textId));
      // With no image stored, addCommand gets null and drawHud draws the label instead.
      if (image != null) {
         itemTable.put(new Integer(33554432 | itemId), image);
      }

      itemTable.put(new Integer(50331648 | itemId), new Integer(rank));
   }

   public static String getText(int id) {
      // Text packs are named "l<language>_<pack>": language 2 with id 5 reads entry 5 of "l2_0". A
      // language change therefore loads a different pack. Each entry holds one readUTF string.
      String text = null;
      if (id != -1) {
         try {
            int pack = id >>> 16;
            int entry = id & 0xFFFF;
            loadResource(new StringBuffer().append("l").append(languageIndex).append("_").append(pack).toString());
            byte[] data = extractEntry(entry);
            DataInputStream in;
            text = (in = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
            in.close();
         } catch (Exception e) {
         }
      }

      return text;
   }

   /**
    * A true argument suppresses the 200 ms vibration.
    */
   public static void vibrate(boolean disabled) {
      if(!disabled) {
         Display.getDisplay(midlet).vibrate(200);	   
      }            	
   }

   public static void resumeMusic() {
      // A closed player is rebuilt from musicId and musicLoops; otherwise the existing player
      // continues from where stopMusic left it.
      if (musicMode != 0 && musicPlayer != null) {
         try {
            if (musicPlayer.getState() == Player.CLOSED) {
               musicPlayer = startPlayer(musicId, musicLoops);
            } else {
               musicPlayer.start();
            }
         } catch (Exception e) {
         }
      }

   }

   public static int getScreenWidth() {
      return instance.getWidth();
   }

   public static void playSound(int id, int loops) {
      // Only one music track plays at a time: the previous track is released first. Nothing
      // happens while music is off or for id -1.
      if (musicMode != 0 && id != -1) {
         releaseMusic();
         musicLoops = loops;
         musicPlayer = startPlayer(id, loops);
         musicId = id;
      }
   }

   /**
    * Does nothing while saving is disabled. Null data deletes the whole store.
    */
   public static void writeRecord(String name, byte[] data) {
      GameBase.lockStorage();
      if (!saveDisabled) {
         if (data == null) {
            try {
               RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
         } else {
            // Record 1 is replaced in place, so a write that fails keeps the previous save.
            RecordStore store = null;
            try {
               if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                  store.addRecord(data, 0, data.length);
               } else {
                  store.setRecord(1, data, 0, data.length);
               }
            } catch (Exception e) {
            } finally {
               closeStore(store);
            }

         }
      }
   }

   /**
    * Mode 1 puts the item on the left and any mode other than 0 or 1 on the right. Mode 0 decides
    * by rank. Ranks 0 and 1 take the left, moving a left item of higher rank to the right. Other
    * ranks take the right when it is empty or held by a lower rank, and otherwise fall to the
    * left.
    */
   public static void addCommand(int itemId, int mode) {
      String label = (String)itemTable.get(new Integer(16777216 | itemId));
      Image image = (Image)itemTable.get(new Integer(33554432 | itemId));
      // Unboxing throws NullPointerException unless registerCommand ran for this id.
      int rank = (Integer)itemTable.get(new Integer(50331648 | itemId));
      int leftSide = 1;
      int displaced = -1;
      if (mode == 0) {
         if (rank != 0 && rank != 1) {
            if (rightItemId == -1) {
               leftSide = 0;
            } else if (rank > rightItemRank) {
               displaced = rightItemId;
               leftSide = 0;
            }
         } else if (leftItemId != -1) {
            if (rank < leftItemRank) {
               displaced = leftItemId;
            } else {
               leftSide = 0;
            }
         }

         // clearCommands empties both sides. The displaced item is then placed on the side
         // opposite the new one. The recursive call uses mode 1 or 3, so it never recurses again.
         if (displaced != -1) {
            clearCommands();
            if (leftSide != 0) {
               addCommand(displaced, 3);
            } else {
               addCommand(displaced, 1);
            }
         }
      } else if (mode != 1) {
         leftSide = 0;
      }

      if (leftSide != 0) {
         leftItemId = itemId;
         leftImage = image;
         leftLabel = label;
         leftItemRank = rank;
      } else {
         rightItemId = itemId;
         rightImage = image;
         rightLabel = label;
         rightItemRank = rank;
      }

   }

   /**
    * Keeps the player and its position so resumeMusic can continue it.
    */
   public static void stopMusic() {
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Only the index changes; labels already in itemTable stay in the old language until
    * updateItemLabel replaces them.
    */
   public static void setLanguage(int index) {
      languageIndex = index;
   }

   /**
    * Showing clears pauseEnabled and arms skipResume. Passing false only enables pauseEnabled, so
    * the next hideNotify does not pause the midlet.
    */
   public static void activate(boolean show) {
      if (show) {
         pauseEnabled = false;
         skipResume = true;
         GameBase.show(instance);
      } else {
         pauseEnabled = true;
      }

   }

   public static void stopSound() {
      stopPlayer(soundPlayer);
      soundPlayer = null;
   }

   /**
    * Soft keys -6 and -7 act only on press; repeats reach the midlet as type 2.
    */
   public final void keyRepeated(int keyCode) {
      if (keyCode != -6 && keyCode != -7) {
         midlet.handleKey(keyCode, 2);
      }

   }

   /**
    * The midlet draws first, so the command labels always appear on top of its frame.
    */
   public final void paint(Graphics g) {
      if (repainting) {
         midlet.paint(g);
         drawHud(g);
      }

   }

   public final void playerUpdate(Player player, String event, Object data) {
   }

   public final void keyReleased(int keyCode) {
      // Releases reach the midlet as type 1.
      if (keyCode != -6 && keyCode != -7) {
         midlet.handleKey(keyCode, 1);
      }

   }

   public static void setSoundLevel(int mode) {
      musicMode = mode;
      // Turning music off stops the player. Turning it on rewinds the current track and starts
      // it again from the beginning.
      if (musicMode == 0) {
         stopMusic();
      } else {
         stopPlayer(musicPlayer);
         resumeMusic();
      }

   }

   /**
    * Only the first occurrence is replaced: replacing "%U" with "x" in "a%Ub%U" gives "axb%U".
    * Text without the pattern comes back unchanged.
    */
   private static String replaceFirst(String text, String pattern, String replacement) {
      int index;
      return (index = text.indexOf(pattern)) >= 0 ? new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString() : text;
   }

   /**
    * Big-endian, with each byte masked by 255 to stop sign extension: bytes 00 00 01 2C give 300.
    */
   private static int readInt(int offset) {
      return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
   }

   public static void setMidlet(GameBase game) {
      // The canvas is created once; later calls only swap the midlet.
      if (instance == null) {
         instance = new GameView();
      }

      midlet = game;
   }

   /**
    * Clearing both musicPlayer and musicId makes resumeMusic do nothing until playSound starts a
    * new track.
    */
   public static void releaseMusic() {
      stopPlayer(musicPlayer);
      musicId = -1;
      musicPlayer = null;
   }

   public final void hideNotify() {
      try {
         if (!pauseEnabled) {
            midlet.pauseApp();
         }
      } catch (Throwable e) {
      }

   }

   private static Player createPlayer(int id) {
      try {
         Player player;
         (player = Manager.createPlayer(new ByteArrayInputStream(readPackedEntry(id)), mimeTypes[getPlayerType()])).addPlayerListener(instance);
         return player;
      } catch (Exception e) {
         return null;
      }
   }

   public static void loadMenus() {
      GameBase.lockStorage();
      strings = new String[15];
      try {
         // Resource "p" is a series of pairs, each a 1-based index byte followed by a UTF string,
         // read until end of file.
         DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("p"));

         try {
            while (true) {
               byte index = in.readByte();
               strings[index - 1] = in.readUTF();
            }
         } catch (EOFException e) {
            in.close();
         }
      } catch (Exception e) {
      }

      int count = 0;
      Vector entries = new Vector();

      // Languages are probed from 0 until string 1 of a language cannot be read. Each one adds
      // strings 0, 1 and 173 in that order, and the loop below reads them back three at a time.
      while(true) {
         setLanguage(count);
         String name;
         if ((name = getText(1)) == null) {
            break;
         }

         count++;
         entries.addElement(getText(0));
         entries.addElement(name);
         entries.addElement(getText(173));
      }

      // Each language used three vector elements, so pos advances by three per language.
      languages = new String[count][2];
      languageNames = new String[count];
      int pos = 0;
      int selected = 0;

      for(int index = 0; index < count; ++index) {
         languages[index][0] = (String)entries.elementAt(pos++);
         languageNames[index] = (String)entries.elementAt(pos++);
         // The language whose name equals getString(7) becomes the starting language. Otherwise
         // language 0 is used.
         if (languageNames[index].equals(strings[6])) {
            selected = index;
         }

         languages[index][1] = (String)entries.elementAt(pos++);
      }

      setLanguage(selected);
      // Resets every registered command and both sides; commands must be registered again after
      // this call.
      itemTable = new Hashtable();
      leftItemId = -1;
      rightItemId = -1;
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      playerCache = new Hashtable();
   }

   /**
    * Changes the stored label and, if the item is shown on either side, its visible text at once.
    */
   public static void updateItemLabel(int itemId, String label) {
      itemTable.put(new Integer(16777216 | itemId), label);
      if (leftItemId == itemId) {
         leftLabel = label;
      }

      if (rightItemId == itemId) {
         rightLabel = label;
      }

   }

   public static int getEffectsLevel() {
      return sfxMode;
   }

   /**
    * Indices are 1-based: getString(7) reads strings[6], and index 0 throws.
    */
   public static String getString(int index) {
      return strings[index - 1];
   }

   private static void drawHud(Graphics g) {
      // The clip is reset to the full screen because the midlet's paint may have left a smaller
      // one.
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      int bottom = getScreenHeight() - 2;
      g.setFont(font);
      if (leftItemId != -1) {
         if (leftImage != null) {
            // The image bottom sits 2 pixels above the screen edge.
            g.drawImage(leftImage, 2, bottom - leftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
         } else {
            int x = 2;
            // The white text is at x 3 and y height minus 3, with black copies one pixel to each
            // side.
            int y = bottom - 1;
            // outline in black, then the label in white
            g.setColor(0);
            // The four offset copies form a 1-pixel outline around the centred white text.
            g.drawString(leftLabel, x, y, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(leftLabel, x + 1, y - 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(leftLabel, x + 2, y, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(leftLabel, x + 1, y + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.setColor(16777215);
            g.drawString(leftLabel, x + 1, y, Graphics.LEFT | Graphics.BOTTOM);
         }
      }

      if (rightItemId != -1) {
         if (rightImage != null) {
            // Right-aligned so the image's right edge sits 2 pixels from the screen edge.
            g.drawImage(rightImage, getScreenWidth() - 2 - rightImage.getWidth(), bottom - rightImage.getHeight(), Graphics.LEFT | Graphics.TOP);
         } else {
            int x = getScreenWidth() - 2;
            int y = bottom - 1;
            g.setColor(0);
            // The label's right edge sits 2 pixels from the screen edge.
            g.drawString(rightLabel, x - 1, y, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(rightLabel, x, y - 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(rightLabel, x + 1, y, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(rightLabel, x, y + 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(16777215);
            g.drawString(rightLabel, x, y, Graphics.RIGHT | Graphics.BOTTOM);
         }
      }

   }

   public static LinkPrompt getLinkPrompt() {
      // Created lazily and reused, so its constructor, which counts a play, runs once per run of
      // the application.
      if (linkPrompt == null) {
         linkPrompt = new LinkPrompt();
      }

	  return linkPrompt;
   }

   /**
    * Returns a new screen on every call.
    */
   public static OptionsScreen createHighScores() {
      return new OptionsScreen();
   }
}
