/*
 * Turns the project's Android resources and the AAR libraries under the build dir into what javac,
 * surefire and Robolectric need, in one fixed sequence. main must run first, because it sets the
 * static base, target and framework paths that every other method reads. It unpacks each AAR and
 * gathers every library's macros before rewriting any file. It then copies the app's res with a
 * generated public.xml, rewrites each library's res into aar-res and builds one aapt command whose
 * -S list is the app copy followed by each library in sorted order. Only after aapt exits with 0
 * are library R classes written from the merged R.txt, followed by the test config.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build step Maven runs before compiling: puts the unpacked AARs' classes where javac and
 * surefire see them, rewrites each AAR's res/ so that Debian's aapt 1 reads it, pins the first
 * commit's resource ids with a public.xml, runs aapt, writes each library's R.java from the merged
 * R.txt and writes Robolectric's test_config.properties.
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class AndroidResources {
    /**
     * Used both to find the committed R.java that appRes pins ids from and as the custom package
     * in the test config.
     */
    static final String APP_PACKAGE = "com.pelvemex.sunsettimer";
    /**
     * Set once at the start of main from its three arguments; every helper resolves its paths
     * against these, so a helper called before main sees null.
     */
    static Path base, target, framework;

    /**
     * Expects exactly the three arguments in order; with fewer, reading args throws
     * ArrayIndexOutOfBoundsException before anything is written.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        framework = Paths.get(args[2]);
        // Computed before the library loop because rewrite needs the framework's attribute names
        // to decide which android: attributes to rename.
        Set<String> frameworkAttrs = frameworkAttrs();
        Map<String, String> macros = new HashMap<>();
        List<Path> libraries = new ArrayList<>();
        // files returns the .aar paths sorted, so the unpack order, the macro merge order and the
        // order of the -S flags are the same on every run.
        for (Path file : files(target.resolve("aars"))) {
            String name = file.getFileName().toString();
            if (!name.endsWith(".aar")) continue;
            // Drops the 4-character .aar suffix: core-1.0.aar unpacks to aar-unpacked/core-1.0.
            Path aar = target.resolve("aar-unpacked").resolve(name.substring(0, name.length() - 4));
            // An already unpacked directory is reused as is, so a replaced AAR with the same file
            // name is unpacked again only once that directory is deleted.
            if (!Files.isDirectory(aar)) unzip(file, aar);
            libraries.add(aar);
            Path jar = aar.resolve("classes.jar");
            if (Files.exists(jar)) {
                // Classes of an AAR whose directory starts with monitor- go onto the test
                // classpath, all others onto the main one; unzip overwrites, so a class present in
                // two jars ends up as the later jar's copy.
                unzip(jar, target.resolve(aar.getFileName().toString().startsWith("monitor-") ? "test-classes" : "classes"));
            }
            for (Path f : files(aar.resolve("res"))) {
                if (!f.toString().endsWith(".xml")) continue;
                // All macros are collected before any file is rewritten, since a reference may sit
                // in a different library than its definition; a name defined twice keeps the value
                // read last in sorted file order.
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        // The app's resource copy from appRes is the first -S; each rewritten library directory is
        // appended after it.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", appRes().toString()));
        Path rewritten = target.resolve("aar-res");
        // Cleared first so resources dropped from a library don't survive, and because Files.copy
        // fails on a file that already exists.
        deleteTree(rewritten);
        for (Path aar : libraries) {
            Path res = aar.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path out = rewritten.resolve(aar.getFileName());
            for (Path f : files(res)) {
                String dir = f.getParent().getFileName().toString();
                Matcher v = Pattern.compile("-v(\\d+)").matcher(dir);
                // Directories with an API qualifier of 30 or more are skipped: values-v31 is left
                // out, values-v21 is kept; only the first -vN in the name is tested.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                // Keeps the path under res, so the qualifier directory name reaches aapt
                // unchanged.
                Path to = out.resolve(res.relativize(f).toString());
                Files.createDirectories(to.getParent());
                // Only XML is text-rewritten; images and other files are copied byte for byte.
                if (f.toString().endsWith(".xml")) {
                    Files.writeString(to, rewrite(read(f), dir, macros, frameworkAttrs));
                } else {
                    Files.copy(f, to);
                }
            }
            command.addAll(List.of("-S", out.toString()));
        }
        Path assets = base.resolve("src/main/assets");
        // The -A flag is added only if the directory exists, while writeTestConfig gets the same
        // path either way.
        if (Files.isDirectory(assets)) command.addAll(List.of("-A", assets.toString()));
        Path gen = target.resolve("aapt-gen");
        Files.createDirectories(gen);
        // --output-text-symbols puts R.txt in aapt-gen beside the Java R sources from -J, where
        // readSymbols reads it after aapt exits; resources.ap_ from -F is the file the test config
        // points at.
        command.addAll(List.of("-I", framework.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", gen.toString()));
        System.out.println("[android-resources] " + String.join(" ", command));
        // inheritIO sends aapt's output and errors to the build log; a nonzero exit throws, so the
        // R classes and the test config are never written from a failed run.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Library R classes take their ids from the merged R.txt, so they match the ids packed
        // into resources.ap_.
        writeLibraryRs(libraries, readSymbols(gen.resolve("R.txt")));
        writeTestConfig(assets);
    }

    static Set<String> frameworkAttrs() throws Exception {
        // Dumps the framework APK's resource table and keeps the attribute names it lists;
        // standard output is read to the end before waitFor, so aapt cannot block on a full pipe.
        Process p = new ProcessBuilder("aapt", "d", "resources", framework.toString()).start();
        Set<String> attrs = new HashSet<>();
        // A dump entry android:attr/layout_width: yields layout_width; the word match stops at the
        // colon.
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    /** The eight rewrites that let aapt 1 read a library's resource file. */
    static String rewrite(String xml, String dir, Map<String, String> macros, Set<String> frameworkAttrs) {
        // Macro definitions are removed and every @macro/name reference replaced by the literal
        // text collected from all libraries, so no <macro> element or reference reaches aapt.
        xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        for (Map.Entry<String, String> e : macros.entrySet()) xml = xml.replace("@macro/" + e.getKey(), e.getValue());
        // A bare <id name="x"/> becomes <item type="id" name="x"/>; only the self-closing form is
        // matched.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // In layout directories every attribute value starting with @id/ becomes @+id/, so an id
        // used there is created even if no values file declares it.
        if (dir.startsWith("layout")) xml = xml.replace("\"@id/", "\"@+id/");
        // Strips the format from a declaration of an android: attribute; this and the next
        // replacement cover both attribute orders, e.g. <attr format="enum" name="android:gravity"
        // becomes <attr name="android:gravity".
        xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        // A dimen whose value ends in %, such as <dimen name="w">50%</dimen>, becomes <item
        // name="w" type="dimen" format="fraction">50%</item>.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // Inside each declare-styleable only the first <attr> of each name is kept; later ones,
        // with their leading whitespace and any body up to </attr>, are dropped. (?s) lets matches
        // span lines, and the reluctant .*? stops at the block's own closing tag.
        Matcher styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (styleable.find()) {
            Set<String> seen = new HashSet<>();
            Matcher attr = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"(\\s*/>|[^/]*?>.*?</attr>)").matcher(styleable.group());
            StringBuilder block = new StringBuilder();
            while (attr.find()) attr.appendReplacement(block, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
            attr.appendTail(block);
            styleable.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
        }
        styleable.appendTail(sb);
        xml = sb.toString();
        // An android: attribute the framework lacks is renamed to a local one and declared right
        // after the opening <resources> tag: <attr name="android:foo"/> becomes <attr
        // name="android_foo"/> plus <attr name="android_foo" format="float"/>.
        Matcher missing = Pattern.compile("<attr name=\"android:(\\w+)\"").matcher(xml);
        // A TreeSet yields each missing name once and in sorted order; since each declaration is
        // inserted directly after <resources>, the last name ends up first.
        Set<String> local = new TreeSet<>();
        while (missing.find()) if (!frameworkAttrs.contains(missing.group(1))) local.add(missing.group(1));
        for (String name : local) {
            xml = xml.replace("<attr name=\"android:" + name + "\"", "<attr name=\"android_" + name + "\"")
                    .replaceFirst("<resources([^>]*)>", "<resources$1>\n    <attr name=\"android_" + name + "\" format=\"float\"/>");
        }
        return xml;
    }

    /** A copy of src/main/res with a public.xml that keeps the first commit's ids of what it defines. */
    static Path appRes() throws IOException {
        Path res = base.resolve("src/main/res"), copy = target.resolve("app-res");
        // Cleared first because Files.copy refuses to overwrite an existing file.
        deleteTree(copy);
        Map<String, Set<String>> defined = new HashMap<>();
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Path f : files(res)) {
            // The resource type is the directory name up to its first dash: drawable-hdpi gives
            // drawable, values-de gives values.
            String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
            // The name stops at the first dot, so button.9.png gives button; a file name with no
            // dot makes substring throw.
            String file = f.getFileName().toString(), name = file.substring(0, file.indexOf('.'));
            // aapt 1 has no navigation folder: a graph is compiled as xml and named by an alias.
            if (type.equals("navigation")) {
                dir = "xml";
                // The alias keeps the navigation type and name in R while the graph file itself
                // goes into xml.
                pub.append("    <item type=\"navigation\" name=\"").append(name).append("\">@xml/").append(name).append("</item>\n");
            }
            Path to = copy.resolve(dir).resolve(file);
            Files.createDirectories(to.getParent());
            Files.copy(f, to);
            // A file resource is recorded under its directory type and file name; a navigation
            // graph stays under navigation even though it was copied into xml.
            if (!type.equals("values")) {
                defined.computeIfAbsent(type, k -> new HashSet<>()).add(name);
            } else if (dir.equals("values")) {
                // string-array and integer-array come before string and integer in the
                // alternation, so <string-array matches as an array instead of stopping at string;
                // group 2 is the attribute list that attr reads.
                Matcher m = Pattern.compile("<(string-array|integer-array|array|plurals|string|color|dimen|style|bool|integer|item)((?:\\s+\\w+=\"[^\"]*\")*)").matcher(read(f));
                while (m.find()) {
                    String t = m.group(1), attrs = m.group(2), entry = attr(attrs, "name");
                    // Elements without a name, such as the <item> children of arrays, are skipped.
                    if (entry == null) continue;
                    // <item type="id" name="x"> is recorded as id; a named item with no type, as
                    // inside a style, leaves t null and is not recorded.
                    if (t.equals("item")) t = attr(attrs, "type");
                    else if (t.endsWith("array")) t = "array";
                    // Dots become underscores to match R field names: a style Theme.App is
                    // recorded as Theme_App.
                    if (t != null) defined.computeIfAbsent(t, k -> new HashSet<>()).add(entry.replace('.', '_'));
                }
            }
        }
        // The committed R.java supplies the ids to pin: a class line sets the current type, and
        // each int field gives a name and id. int[] fields don't fit the int pattern, and fields
        // of a type absent from defined are skipped.
        Matcher field = Pattern.compile("class (\\w+) \\{|int (\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(
                read(base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java")));
        String type = null;
        Set<String> styles = defined.getOrDefault("style", Set.of());
        while (field.find()) {
            if (field.group(1) != null) { type = field.group(1); continue; }
            String name = field.group(2);
            // Long.decode reads both hex such as 0x7f010000 and plain decimal values.
            long id = Long.decode(field.group(3));
            // Every id of the committed R is declared and pinned whether or not a file still
            // defines it; other types are pinned only when the current res defines the name.
            if (type.equals("id")) pub.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
            else if (!defined.getOrDefault(type, Set.of()).contains(name)) continue;
            // Style names return to their dotted form: Theme_App is written as Theme.App.
            if (type.equals("style")) name = name.replace('_', '.');
            // Writes the id as eight zero-padded hex digits after 0x.
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }
        Files.createDirectories(copy.resolve("values"));
        // Written after all copies, so it replaces any values/public.xml copied from src/main/res.
        Files.writeString(copy.resolve("values/public.xml"), pub.append("</resources>\n"));
        return copy;
    }

    /**
     * Returns one attribute's value from an attribute list, or null when absent: for name="a"
     * type="id" and the name type it returns id. The leading word boundary stops name from
     * matching inside a longer attribute name such as tname.
     */
    static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    /** "type name" to its value line, from an R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        // A line such as int string app_name 0x7f0e0001 splits into four fields, and the limit of
        // 4 keeps a styleable's brace list as one value. The key is type and name, e.g. string
        // app_name, and the whole line is kept for callers to split again. Shorter lines are
        // skipped; a repeated key keeps its first position but the later line.
        Map<String, String> symbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) symbols.put(p[1] + " " + p[2], line);
        }
        return symbols;
    }

    /**
     * Writes one R.java per library under generated-sources/r, which is cleared first so a library
     * no longer in aars leaves no stale class.
     */
    static void writeLibraryRs(List<Path> libraries, Map<String, String> merged) throws IOException {
        Path out = target.resolve("generated-sources/r");
        deleteTree(out);
        for (Path aar : libraries) {
            Path rTxt = aar.resolve("R.txt");
            // A library without an R.txt, or with an empty one, gets no R class.
            if (!Files.exists(rTxt) || Files.size(rTxt) == 0) continue;
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(read(aar.resolve("AndroidManifest.xml")));
            // A library with an R.txt must declare package= in its manifest; without a match the
            // group(1) calls below throw IllegalStateException.
            pkg.find();
            // A TreeMap orders the nested classes by type name.
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String line : readSymbols(rTxt).values()) {
                String[] p = line.split(" ", 4);
                // Each symbol the library lists takes the merged line when the app build has the
                // same type and name, else its own line: library int string foo 0x7f0e0001 with
                // merged int string foo 0x7f120034 yields foo = 0x7f120034. Field type and value
                // come from the chosen line, the name from the library's.
                String[] m = merged.getOrDefault(p[1] + " " + p[2], line).split(" ", 4);
                // A styleable's brace list becomes new int[] { ... }; plain ints are used as
                // written.
                String value = m[0].equals("int[]") ? "new int[] " + m[3] : m[3];
                // The fields are static but not final, so they are not compile-time constants and
                // cannot serve as case labels.
                classes.computeIfAbsent(p[1], k -> new StringBuilder()).append("        public static ").append(m[0])
                        .append(' ').append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg.group(1) + ";\n\npublic final class R {\n");
            classes.forEach((c, body) -> java.append("    public static final class ").append(c).append(" {\n").append(body).append("    }\n"));
            // The path follows the package: a.b.c goes to a/b/c/R.java.
            Path file = out.resolve(pkg.group(1).replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    static void writeTestConfig(Path assets) throws IOException {
        // Written under test-classes so it is on the test classpath as
        // com/android/tools/test_config.properties; every path in it is absolute.
        Path file = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "android_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + assets
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * A missing directory gives an empty list, so callers loop zero times; otherwise every regular
     * file below it, at any depth, sorted by path for a stable order.
     */
    static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static String read(Path f) throws IOException {
        return Files.readString(f, StandardCharsets.UTF_8);
    }

    /**
     * Extracts every file entry into dir, creating parent directories per entry since a zip need
     * not list directory entries; existing files are replaced.
     */
    static void unzip(Path jar, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path to = dir.resolve(e.getName());
                if (e.isDirectory()) continue;
                Files.createDirectories(to.getParent());
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing directory is a no-op. Sorting paths in reverse puts every child before its
        // parent, so each directory is already empty when it is deleted.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
