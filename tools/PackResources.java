import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Packs the readable sources in an input folder into the game's resources in an output folder.
 * Usage: java tools/PackResources.java INPUT_DIR OUTPUT_DIR
 *   p.txt          -> p          lines "index=value": writeByte(index), writeUTF(value)
 *   lLANG_PACK.txt -> lLANG_PACK lines "id TAB text": entry id holds writeUTF(text)
 *   rPACK.txt      -> rPACK      lines "id image W H RRGGBB|none" (a flat PNG) or "id sound" (silent MIDI)
 * A pack is: int total length (these 4 bytes included), int entry count, one int offset per entry
 * (from the pack start), then the entries back to back. Ids not listed are empty entries.
 */
public class PackResources {
   /**
    * Only .txt files named p, l<digits>_<digits> or r<digits> are packed. Any other file in the
    * input folder is ignored.
    */
   public static void main(String[] args) throws IOException {
      if (args.length != 2) {
         throw new IllegalArgumentException("usage: java tools/PackResources.java INPUT_DIR OUTPUT_DIR");
      }
      Path out = Files.createDirectories(Path.of(args[1]));
      List<Path> sources;
      try (var list = Files.list(Path.of(args[0]))) {
         // Sorted, so files are packed and logged in the same order on every run.
         sources = list.sorted().toList();
      }
      for (Path source : sources) {
         String file = source.getFileName().toString();
         // A file without .txt gets an empty name, which matches no pattern below and is skipped.
         String name = file.endsWith(".txt") ? file.substring(0, file.length() - 4) : "";
         byte[] packed;
         if (name.equals("p")) {
            packed = packProperties(lines(source));
         } else if (name.matches("l\\d+_\\d+")) {
            packed = packTexts(lines(source));
         } else if (name.matches("r\\d+")) {
            packed = packMedia(lines(source));
         } else {
            continue;
         }
         // Files.write replaces an existing output of the same name.
         Files.write(out.resolve(name), packed);
         System.out.println("packed " + file + " -> " + name + " (" + packed.length + " bytes)");
      }
   }

   /** The lines that are neither blank nor # comments, without carriage returns. */
   private static List<String> lines(Path source) throws IOException {
      List<String> kept = new ArrayList<>();
      for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
         line = line.replace("\r", "");
         // Only the first character is tested, so a # after leading spaces is kept as data.
         if (!line.isBlank() && !line.startsWith("#")) {
            kept.add(line);
         }
      }
      return kept;
   }

   /**
    * This format has no header or offsets. It is only byte index and UTF value pairs in file
    * order, and duplicate indexes are all kept.
    */
   private static byte[] packProperties(List<String> lines) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      for (String line : lines) {
         int eq = line.indexOf('=');
         // A line with no = throws, because indexOf gives -1. writeByte keeps the low 8 bits, so
         // index 300 is written as 44.
         data.writeByte(Integer.parseInt(line.substring(0, eq).trim()));
         // The value is not trimmed. writeUTF throws above 65535 encoded bytes.
         data.writeUTF(line.substring(eq + 1));
      }
      return bytes.toByteArray();
   }

   private static byte[] packTexts(List<String> lines) throws IOException {
      TreeMap<Integer, byte[]> entries = new TreeMap<>();
      for (String line : lines) {
         // Without a tab, tab is -1, and substring(0, -1) on the id then throws.
         int tab = line.indexOf('\t');
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // The text is kept as written: a backslash followed by n stays those two characters.
         new DataOutputStream(bytes).writeUTF(line.substring(tab + 1));
         put(entries, Integer.parseInt(line.substring(0, tab).trim()), bytes.toByteArray());
      }
      return pack(entries);
   }

   private static byte[] packMedia(List<String> lines) throws IOException {
      TreeMap<Integer, byte[]> entries = new TreeMap<>();
      for (String line : lines) {
         // Runs of whitespace separate the fields. A line holding only an id has no f[1] and
         // throws.
         String[] f = line.trim().split("\\s+");
         if (f[1].equals("sound")) {
            // MThd: format 0, one track, 96 ticks per quarter; MTrk: only the end-of-track event.
            put(entries, Integer.parseInt(f[0]), new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                  'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
         } else if (f[1].equals("image")) {
            // BufferedImage throws when the width or height is not positive.
            BufferedImage image = new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]), BufferedImage.TYPE_INT_ARGB);
            // Six hex digits are made opaque, so 336699 gives 0xFF336699, while none gives 0,
            // which is fully transparent.
            int argb = f[4].equals("none") ? 0 : 0xFF000000 | Integer.parseInt(f[4], 16);
            for (int y = 0; y < image.getHeight(); y++) {
               for (int x = 0; x < image.getWidth(); x++) {
                  image.setRGB(x, y, argb);
               }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            put(entries, Integer.parseInt(f[0]), png.toByteArray());
         } else {
            throw new IOException("unknown kind in line: " + line);
         }
      }
      return pack(entries);
   }

   /** Ids in the code are pack << 16 | entry, so the entry is the low 16 bits. */
   private static void put(TreeMap<Integer, byte[]> entries, int id, byte[] data) throws IOException {
      // Ids from different packs collide when their low 16 bits match: 0x10005 and 0x20005 are
      // both entry 5.
      if (entries.put(id & 0xFFFF, data) != null) {
         throw new IOException("duplicate id " + id);
      }
   }

   private static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
      // The count is the highest id plus 1, so ids 0 and 9 give 10 entries, 8 of them empty. No
      // lines give a bare 8-byte pack.
      int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      int[] offsets = new int[count];
      for (int i = 0; i < count; i++) {
         // Offsets skip the 8-byte header and 4 bytes per offset, so with 3 entries, entry 0
         // starts at 20.
         offsets[i] = 8 + 4 * count + body.size();
         // An empty entry takes no bytes, so its offset equals the next entry's.
         body.write(entries.getOrDefault(i, new byte[0]));
      }
      // The length includes the header: 3 entries of 10 bytes give 20 + 30 = 50.
      data.writeInt(8 + 4 * count + body.size());
      data.writeInt(count);
      for (int offset : offsets) {
         data.writeInt(offset);
      }
      body.writeTo(data);
      return bytes.toByteArray();
   }
}
