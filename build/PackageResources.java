import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: packages src/main/AndroidManifest.xml and src/main/res with Debian's aapt into
 * target/resources.ap_, every resource that exists pinned to its value in the given R.java.
 *
 * aapt v1 always gives attr the type id 1, while R.java has anim there; so anim is pinned to
 * type 2 and the two type ids are swapped in the packaged resources.arsc afterwards.
 *
 * Usage: java build/PackageResources.java BASEDIR TARGETDIR
 */
public class PackageResources {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
  static final Set<String> FILE_TYPES = Set.of("anim", "drawable", "layout", "menu", "mipmap");

  public static void main(String[] args) throws Exception {
    Path base = Path.of(args[0]);
    Path target = Path.of(args[1]);
    Path res = target.resolve("res");
    deleteTree(res);
    copyTree(base.resolve("src/main/res"), res);

    Map<String, Map<String, Integer>> ids = readR(base.resolve("src/main/java/es/ixvibex/brisca/R.java"));
    Set<String> existing = new HashSet<>();
    Map<String, String> declaredNames = new LinkedHashMap<>();
    try (Stream<Path> dirs = Files.list(res)) {
      for (Path dir : (Iterable<Path>) dirs::iterator) {
        String type = dir.getFileName().toString().split("-")[0];
        try (Stream<Path> files = Files.list(dir)) {
          for (Path f : (Iterable<Path>) files::iterator) {
            String file = f.getFileName().toString();
            if (FILE_TYPES.contains(type)) {
              existing.add(type + "/" + file.substring(0, file.indexOf('.')));
            } else if (type.equals("values")) {
              scanValues(Files.readString(f), existing, declaredNames);
            }
          }
        }
      }
    }

    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder idItems = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (Map.Entry<String, Map<String, Integer>> type : ids.entrySet()) {
      for (Map.Entry<String, Integer> e : type.getValue().entrySet()) {
        String key = type.getKey() + "/" + e.getKey();
        if (type.getKey().equals("id") && !existing.contains(key)) {
          idItems.append("  <item type=\"id\" name=\"").append(e.getKey()).append("\"/>\n");
        } else if (!existing.contains(key)) {
          continue;
        }
        int id = e.getValue();
        if (type.getKey().equals("anim")) {
          id = (id & 0xff00ffff) | 0x00020000;
        }
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
            type.getKey(), declaredNames.getOrDefault(key, e.getKey()), id));
      }
    }
    Files.writeString(res.resolve("values/public.xml"), pub.append("</resources>\n"));
    Files.writeString(res.resolve("values/public_ids.xml"), idItems.append("</resources>\n"));

    Path apk = target.resolve("resources.ap_");
    Process aapt = new ProcessBuilder("aapt", "package", "-f",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-S", res.toString(), "-I", FRAMEWORK, "-F", apk.toString()).inheritIO().start();
    if (aapt.waitFor() != 0) {
      throw new IllegalStateException("aapt failed");
    }
    swapTypesInApk(apk);
  }

  static Map<String, Map<String, Integer>> readR(Path r) throws IOException {
    Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
    Pattern cls = Pattern.compile("static final class (\\w+)");
    Pattern field = Pattern.compile("int (\\w+) = (\\d+);");
    String type = null;
    for (String line : Files.readAllLines(r)) {
      Matcher m = cls.matcher(line);
      if (m.find()) {
        type = m.group(1);
        ids.put(type, new LinkedHashMap<>());
      }
      m = field.matcher(line);
      if (m.find()) {
        ids.get(type).put(m.group(1), (int) Long.parseLong(m.group(2)));
      }
    }
    return ids;
  }

  static void scanValues(String xml, Set<String> existing, Map<String, String> declaredNames) {
    Matcher m = Pattern.compile("<(string|color|dimen|bool|style|item)\\b([^>]*)>").matcher(xml);
    while (m.find()) {
      Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group(2));
      if (!name.find()) {
        continue;
      }
      String type = m.group(1);
      if (type.equals("item")) {
        Matcher t = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2));
        if (!t.find()) {
          continue;
        }
        type = t.group(1);
      }
      String key = type + "/" + name.group(1).replace('.', '_');
      existing.add(key);
      declaredNames.put(key, name.group(1));
    }
  }

  /** Swaps resource type ids 1 and 2 (attr and anim) in the resources.arsc of the package. */
  static void swapTypesInApk(Path apk) throws IOException {
    Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
    try (ZipFile in = new ZipFile(apk.toFile());
         ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
      for (ZipEntry entry : Collections.list(in.entries())) {
        byte[] data;
        try (InputStream is = in.getInputStream(entry)) {
          data = is.readAllBytes();
        }
        if (entry.getName().equals("resources.arsc")) {
          swapTypes(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        }
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setMethod(entry.getMethod());
        if (entry.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          copy.setCrc(crc.getValue());
          copy.setSize(data.length);
          copy.setCompressedSize(data.length);
        }
        out.putNextEntry(copy);
        out.write(data);
        out.closeEntry();
      }
    }
    Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
  }

  static void swapTypes(ByteBuffer b) {
    int tableHeader = b.getShort(2);
    int pos = tableHeader;
    while (pos < b.limit()) {
      int type = b.getShort(pos) & 0xffff;
      int size = b.getInt(pos + 4);
      if (type == 0x0200) {
        swapInPackage(b, pos, size);
      }
      pos += size;
    }
  }

  static void swapInPackage(ByteBuffer b, int start, int size) {
    int header = b.getShort(start + 2) & 0xffff;
    int typeStrings = start + b.getInt(start + 8 + 4 + 256);
    // Type names: index 0 is type 1, index 1 is type 2; swap their offsets.
    int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
    int first = b.getInt(offsets);
    b.putInt(offsets, b.getInt(offsets + 4));
    b.putInt(offsets + 4, first);
    int pos = start + header;
    while (pos < start + size) {
      int type = b.getShort(pos) & 0xffff;
      int chunkSize = b.getInt(pos + 4);
      if (type == 0x0202 || type == 0x0201) {
        int id = b.get(pos + 8) & 0xff;
        if (id == 1 || id == 2) {
          b.put(pos + 8, (byte) (3 - id));
        }
      }
      if (type == 0x0201) {
        swapInTypeChunk(b, pos);
      }
      pos += chunkSize;
    }
  }

  static void swapInTypeChunk(ByteBuffer b, int start) {
    int header = b.getShort(start + 2) & 0xffff;
    int count = b.getInt(start + 12);
    int entriesStart = start + b.getInt(start + 16);
    boolean sparse = (b.get(start + 9) & 0x01) != 0;
    for (int i = 0; i < count; i++) {
      int offset;
      if (sparse) {
        offset = (b.getShort(start + header + 4 * i + 2) & 0xffff) * 4;
      } else {
        offset = b.getInt(start + header + 4 * i);
        if (offset == -1) {
          continue;
        }
      }
      int entry = entriesStart + offset;
      int entrySize = b.getShort(entry) & 0xffff;
      int flags = b.getShort(entry + 2) & 0xffff;
      if ((flags & 0x0001) == 0) {
        swapValue(b, entry + entrySize);
      } else {
        swapRef(b, entry + 8);
        int maps = b.getInt(entry + 12);
        for (int m = 0; m < maps; m++) {
          int map = entry + entrySize + 12 * m;
          swapRef(b, map);
          swapValue(b, map + 4);
        }
      }
    }
  }

  static void swapValue(ByteBuffer b, int value) {
    int dataType = b.get(value + 3) & 0xff;
    if (dataType == 0x01 || dataType == 0x02) {
      swapRef(b, value + 4);
    }
  }

  static void swapRef(ByteBuffer b, int at) {
    int ref = b.getInt(at);
    int pkgType = ref >>> 16;
    if (pkgType == 0x7f01 || pkgType == 0x7f02) {
      b.putInt(at, (ref & 0xff00ffff) | ((3 - (pkgType & 0xff)) << 16));
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> all = Files.walk(from)) {
      for (Path p : (Iterable<Path>) all::iterator) {
        Path dest = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(dest);
        } else {
          Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) {
      return;
    }
    try (Stream<Path> all = Files.walk(p)) {
      all.sorted((a, c) -> c.compareTo(a)).forEach(x -> x.toFile().delete());
    }
  }
}
