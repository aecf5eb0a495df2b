/*
 * Unpacks library archives into the build's class directories, gathers the resource folders and
 * symbol lists of the main ones, makes one aapt call over the app's and those libraries'
 * resources, and rewrites each library's symbols with the values aapt assigned. main runs the
 * steps in a fixed order. The per-archive loop fills libRes and symbolsByPackage, the aapt command
 * is built from libRes, and the R.txt that aapt writes into the work directory feeds
 * writeLibraryR. fixResources writes edited copies next to the unpacked originals. unzip and
 * unzipJar share extract and differ only in whether the jar manifest entry is dropped.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (there is no Android Gradle plugin here).
 * Arguments: project dir, the main AARs' paths, all AARs' paths (path-separator lists).
 * It unpacks each AAR, copies its classes into target/classes (test-only AARs into
 * target/test-classes), fixes copies of its resources so that Debian's aapt v1 accepts them,
 * runs aapt once to make the app's R and the resource APK (with the assets) that Robolectric
 * reads, and writes one R class per library package holding that library's symbols with the
 * app's final values.
 */
public class PrepareAndroid {
    /**
     * Passed to aapt with -I, so android: references in the resources resolve against this
     * framework package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * aapt writes the app's R under this package via --custom-package, which is why library
     * symbols declared under it are not written again at the end.
     */
    static final String APP_PACKAGE = "ivr.cuentosparadormir";

    /**
     * args[0] is the project root. args[1] and args[2] are each one string of paths joined by the
     * platform path separator, and an archive listed only in args[2] contributes classes to
     * test-classes and nothing else.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path work = target.resolve("android");
        Path rJava = target.resolve("generated-sources/r");
        Set<String> main = paths(args[1]);
        Set<String> all = paths(args[2]);

        List<Path> libRes = new ArrayList<>();
        // Sorted, so R files come out in a stable order. Several archives can declare the same
        // package, so each key holds a list of R.txt files that writeLibraryR merges.
        Map<String, List<Path>> symbolsByPackage = new TreeMap<>();
        for (String aar : all) {
            // The folder is named after the archive's file name alone, e.g. /repo/x/lib-1.0.aar
            // unpacks to target/android/aars/lib-1.0.aar.
            Path dir = work.resolve("aars").resolve(Path.of(aar).getFileName().toString());
            unzip(Path.of(aar), dir);
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            // unzipJar returns quietly when there is no classes.jar, so resource-only archives
            // pass through.
            unzipJar(dir.resolve("classes.jar"), classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> jars = Files.list(libs)) {
                    // Bundled jars land in the same class directory, and a later entry with the
                    // same path overwrites an earlier one because extract copies with
                    // REPLACE_EXISTING.
                    for (Path jar : (Iterable<Path>) jars::iterator) unzipJar(jar, classes);
                }
            }
            // Test-only archives stop here, so their resources never reach aapt and they get no R
            // class.
            if (!main.contains(aar)) continue;
            if (Files.isDirectory(dir.resolve("res"))) {
                Path fixed = dir.resolve("res-fixed");
                fixResources(dir.resolve("res"), fixed);
                libRes.add(fixed);
            }
            Path rTxt = dir.resolve("R.txt");
            // A missing or empty R.txt means no symbols, so no R is written for that package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                // The package is taken from the first package attribute found by regex in the
                // manifest text, without parsing the XML.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                m.find();
                symbolsByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rTxt);
            }
        }

        // -m with -J writes the app's R.java, and --output-text-symbols writes R.txt into the work
        // directory, which is read below. The app's own res folder is the first -S, and the fixed
        // library folders follow it.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK,
                "-A", base.resolve("src/main/assets").toString(),
                "-F", work.resolve("resources.ap_").toString(),
                "-J", rJava.toString(),
                "--custom-package", APP_PACKAGE,
                "--output-text-symbols", work.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : libRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Created before aapt runs, so -J points at an existing directory.
        Files.createDirectories(rJava);
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's messages on this process's console. A nonzero exit stops the
        // build before R.txt is read.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new LinkedHashMap<>();
        // Each line reads "type kind name value". For example, "int string app_name 0x7f0a0001"
        // maps the key "string app_name" to "0x7f0a0001". The limit of 4 keeps an array value such
        // as "{ 0x7f010001, 0x7f010002 }" in one piece.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            values.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, List<Path>> e : symbolsByPackage.entrySet()) {
            if (!e.getKey().equals(APP_PACKAGE)) writeLibraryR(e.getKey(), e.getValue(), values, rJava);
        }
    }

    static Set<String> paths(String list) {
        Set<String> out = new LinkedHashSet<>();
        for (String p : list.split(java.io.File.pathSeparator)) if (!p.isBlank()) out.add(p.trim());
        return out;
    }

    /** One R per library package: the symbols of its R.txt, valued as in the app's R.txt. */
    static void writeLibraryR(String pkg, List<Path> rTxts, Map<String, String> values, Path out) throws IOException {
        // Keyed by kind, then by name, both sorted, so the output is stable and a symbol listed in
        // several R.txt files of one package appears once.
        Map<String, Map<String, String>> byType = new TreeMap<>();
        for (Path rTxt : rTxts) {
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                // Lines with fewer than three words, such as blank ones, carry no symbol.
                if (p.length < 3) continue;
                String key = p[1] + " " + p[2];
                // A symbol absent from the app's R.txt gets a placeholder: "{ }" for int[] entries
                // and 0 otherwise. So "int attr foo 0x1" becomes "int foo = " followed by the
                // app's value for "attr foo", when the app has one.
                String value = values.getOrDefault(key, p[0].equals("int[]") ? "{ }" : "0");
                byType.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], p[0] + " " + p[2] + " = " + value);
            }
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : byType.entrySet()) {
            sb.append("  public static final class ").append(type.getKey()).append(" {\n");
            for (String field : type.getValue().values()) {
                // Only array values contain a brace, so "int[] Foo = { 0x1 }" becomes "int[] Foo =
                // new int[] { 0x1 }" and scalar fields pass unchanged.
                sb.append("    public static final ").append(field.replace("{", "new int[] {")).append(";\n");
            }
            sb.append("  }\n");
        }
        sb.append("}\n");
        // For example, package a.b.c is written to generated-sources/r/a/b/c/R.java.
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    /** The three text fixes that aapt v1 needs in these libraries' resources. */
    static void fixResources(Path res, Path fixed) throws IOException {
        // Files.walk lists a directory before its contents, so each folder exists in the copy
        // before files are written into it.
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = fixed.resolve(res.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                    continue;
                }
                // Fixes are chosen by folder-name prefix, so values-v21 counts as values and
                // layout-land as layout.
                String folder = f.getParent().getFileName().toString();
                // Non-XML files, such as images, are copied byte for byte.
                if (!f.toString().endsWith(".xml")) {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String text = Files.readString(f, StandardCharsets.UTF_8);
                if (folder.startsWith("values")) {
                    // <id name="x"/> becomes <item type="id" name="x"/>.
                    text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    Matcher attr = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(text);
                    // Only <attr> tags that name an android: attribute lose their format
                    // attribute. quoteReplacement keeps any $ or backslash in the tag literal.
                    text = attr.replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                } else if (folder.startsWith("layout")) {
                    // Every @id/ reference in a layout becomes @+id/, so the id is declared there
                    // even when no values file declares it.
                    text = text.replace("\"@id/", "\"@+id/");
                }
                // Read and written as UTF-8. XML outside values and layout folders is copied with
                // its text unchanged.
                Files.writeString(to, text, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Used for the archive itself, so its META-INF manifest is kept. Unlike unzipJar, a missing
     * file throws.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (InputStream in = Files.newInputStream(zip)) {
            extract(in, dir, false);
        }
    }

    static void unzipJar(Path jar, Path dir) throws IOException {
        if (!Files.exists(jar)) return;
        try (InputStream in = Files.newInputStream(jar)) {
            extract(in, dir, true);
        }
    }

    static void extract(InputStream in, Path dir, boolean skipMetaInf) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Entries are read in stream order, and Files.copy(zip, to) reads only the current
            // entry's bytes.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (skipMetaInf && e.getName().equals("META-INF/MANIFEST.MF")) continue;
                // Names are resolved and normalized under dir, and an entry that would land
                // outside it, such as ../x, is skipped.
                Path to = dir.resolve(e.getName()).normalize();
                if (!to.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
