/*
 * Turns the app manifest, its resource folders and those inside each AAR into a compiled resource
 * package and R sources for the test build. main runs every step in a fixed order. First, unpack
 * and unjar fill target/classes and target/test-classes and rewrite id tags. Next, a first aapt
 * call yields an R.java whose inner classes name the types, and the pins read from the given R
 * files become public.xml and fillers.xml. Only then does the second aapt call compile with that
 * folder first. The lists resDirs and packages, built while unpacking, carry state from the first
 * step into both aapt calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven with `java`: unpacks the AARs (classes onto the class path, res beside
 * them), compiles every res folder with Debian's aapt into target/resources.ap_ with an R class
 * for each library package, and writes Robolectric's test_config.properties.
 *
 * The committed R classes (androidx.coordinatorlayout, androidx.recyclerview, com.garvodor.palm,
 * com.garvodor.iminprinter) are never generated. The ids of theirs that running code reads are
 * pinned through a public.xml made here: a first aapt pass lists the resource types, then every
 * type gets a fixed type id (aapt wants all of them pinned once one is), and fillers make each
 * pinned type long enough for its pinned entry index.
 *
 * Arguments: basedir capacitorMainDir aarsDir testAarsDir framework-res.apk R.java:type,type...
 */
public class AndroidBuild {
    /**
     * Packages kept out of --extra-packages, so aapt writes no R class for them; each AAR
     * manifest's package attribute is checked against this list.
     */
    static final List<String> COMMITTED_R = List.of("androidx.coordinatorlayout", "androidx.recyclerview",
            "com.garvodor.palm", "com.garvodor.iminprinter");
    /**
     * Only a self-closing tag whose sole attribute is name matches, with optional whitespace
     * before "/>"; any other id element is left as written.
     */
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]*)\"\\s*/>");
    /**
     * Used with find, so only the first package attribute in the text counts.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * The body group stops at the first closing brace, which fits inner classes made only of int
     * constants; a styleable class, whose int[] initialisers hold braces, is cut short, and main
     * skips styleable.
     */
    static final Pattern R_CLASS = Pattern.compile("public static (?:final )?class (\\w+) \\{([^}]*)\\}");
    /**
     * Matches int constants in hex or decimal, both of which Integer.decode accepts; int[] fields
     * never match because "int[]" is not followed by a name.
     */
    static final Pattern R_FIELD = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    /**
     * args[0] to args[4] are required, and fewer throw ArrayIndexOutOfBoundsException here; each
     * later argument is one "R.java:type,type" pin request.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), capacitor = Path.of(args[1]), aars = Path.of(args[2]);
        Path testAars = Path.of(args[3]), frameworkRes = Path.of(args[4]);
        Path target = base.resolve("target");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");

        // Order is app res, Capacitor res, then AAR res in sorted file order; this is the order of
        // the -S arguments passed to aapt.
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString(),
                capacitor.resolve("res").toString()));
        // The Capacitor package is always asked for; AAR packages are appended below unless they
        // are committed ones.
        List<String> packages = new ArrayList<>(List.of("com.getcapacitor.android"));
        // list returns the .aar paths sorted, or an empty list when the folder is missing.
        for (Path aar : list(aars, ".aar")) {
            Path dir = unpack(aar, target.resolve("classes"));
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // An AAR manifest without a package attribute adds no package, but its res folder is
            // still used.
            if (m.find() && !COMMITTED_R.contains(m.group(1))) {
                packages.add(m.group(1));
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
        }
        // Test AARs contribute classes only; their resources and packages are not compiled.
        for (Path aar : list(testAars, ".aar")) {
            unpack(aar, target.resolve("test-classes"));
        }

        // First pass: which resource types exist, and the first name of each.
        Path pass1 = target.resolve("r-pass1");
        // No -F is given, so this pass only writes R.java under pass1; for a package a.b.c, the
        // file read next is a/b/c/R.java.
        aapt(manifest, frameworkRes, resDirs, List.of("-m", "-J", pass1.toString()));
        // Throws IllegalStateException when the manifest has no package attribute.
        String appPackage = match(PACKAGE, Files.readString(manifest));
        // Insertion order follows the inner classes in R.java, which decides which unpinned type
        // gets type id 2, 3 and so on.
        Map<String, String> firstOfType = new LinkedHashMap<>();
        Matcher classes = R_CLASS.matcher(Files.readString(pass1.resolve(appPackage.replace('.', '/') + "/R.java")));
        while (classes.find()) {
            Matcher field = R_FIELD.matcher(classes.group(2));
            // styleable is left out because its int fields are attribute indexes, not resource
            // ids; a type class with no int field is also left out.
            if (!classes.group(1).equals("styleable") && field.find()) {
                firstOfType.put(classes.group(1), field.group(1));
            }
        }

        // The pins asked for: type -> name -> id, read from the committed R.java files.
        Map<String, Map<String, Integer>> pins = new TreeMap<>();
        for (int i = 5; i < args.length; i++) {
            String[] fileAndTypes = args[i].split(":");
            Matcher c = R_CLASS.matcher(Files.readString(base.resolve(fileAndTypes[0])));
            while (c.find()) {
                if (List.of(fileAndTypes[1].split(",")).contains(c.group(1))) {
                    Matcher f = R_FIELD.matcher(c.group(2));
                    while (f.find()) {
                        // The TreeMaps sort by type name and then by entry name, so public.xml
                        // comes out in the same order each run; a name found twice keeps the later
                        // value.
                        pins.computeIfAbsent(c.group(1), t -> new TreeMap<>()).put(f.group(1), Integer.decode(f.group(2)));
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        StringBuilder fillers = new StringBuilder("<resources>\n");
        // Type id 1 starts out taken, so unpinned types are numbered from 2 upward.
        List<Integer> usedTypeIds = new ArrayList<>(List.of(1));
        for (Map.Entry<String, Map<String, Integer>> type : pins.entrySet()) {
            int maxEntry = 0;
            for (Map.Entry<String, Integer> pin : type.getValue().entrySet()) {
                // An id is laid out as 0xPPTTEEEE: for 0x7f0b0003, (id >> 16) & 0xff gives type 11
                // and id & 0xffff gives entry 3.
                usedTypeIds.add((pin.getValue() >> 16) & 0xff);
                maxEntry = Math.max(maxEntry, pin.getValue() & 0xffff);
                // R flattens the dots of style names into underscores.
                String name = type.getKey().equals("style") ? pin.getKey().replace('_', '.') : pin.getKey();
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type.getKey(), name, pin.getValue()));
            }
            // Writes maxEntry + 1 fillers: for a highest pinned entry of 3, pin_filler_style_0 to
            // pin_filler_style_3 are added to that type.
            for (int k = 0; k <= maxEntry; k++) {
                fillers.append(filler(type.getKey(), "pin_filler_" + type.getKey() + "_" + k));
            }
        }
        // With pinned type ids 1 and 0x0b, the unpinned types get 2 to 0x0a and then 0x0c.
        int nextTypeId = 2;
        for (Map.Entry<String, String> type : firstOfType.entrySet()) {
            // Types with pins already have their ids. For every other type, the first name seen in
            // the first pass is pinned at entry 0 of a new type id under package 0x7f.
            if (!pins.containsKey(type.getKey())) {
                while (usedTypeIds.contains(nextTypeId)) {
                    nextTypeId++;
                }
                usedTypeIds.add(nextTypeId);
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", type.getKey(), type.getValue(), nextTypeId));
            }
        }
        Path pinned = target.resolve("pinned-res/values");
        Files.createDirectories(pinned);
        // Both files are rewritten on each run.
        Files.writeString(pinned.resolve("public.xml"), pub + "</resources>\n");
        Files.writeString(pinned.resolve("fillers.xml"), fillers + "</resources>\n");

        // Second pass: the resource package Robolectric loads, and the R classes.
        resDirs.add(0, pinned.getParent().toString());
        // The R classes for the app and the extra packages go to generated-sources/r, the package
        // to resources.ap_, and both asset folders go in through -A.
        List<String> extra = new ArrayList<>(List.of("-m", "-J", target.resolve("generated-sources/r").toString(),
                "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString(),
                "-A", base.resolve("src/main/assets").toString(), "-A", capacitor.resolve("assets").toString()));
        aapt(manifest, frameworkRes, resDirs, extra);

        // The keys point Robolectric at the manifest, the compiled resource package and the app
        // package, through this classpath resource under test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("resources.ap_") + "\nandroid_custom_package=" + appPackage + "\n");
    }

    /**
     * attr needs a format and a style may be empty. A drawable gets a fully transparent colour as
     * its value, and any other type gets an empty item.
     */
    static String filler(String type, String name) {
        switch (type) {
            case "attr":
                return "  <attr name=\"" + name + "\" format=\"boolean\"/>\n";
            case "style":
                return "  <style name=\"" + name + "\"/>\n";
            case "drawable":
                return "  <item type=\"" + type + "\" name=\"" + name + "\">#00000000</item>\n";
            default:
                return "  <item type=\"" + type + "\" name=\"" + name + "\"/>\n";
        }
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // The stream from Files.list is closed by the try block; sorting gives a stable order
        // across runs.
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    /** Unpacks an AAR beside itself, its jars into classesDir, and rewrites <id name/> for aapt. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        // An AAR such as x.aar is unpacked to unpacked/x beside it; each ".aar" in the name is
        // removed.
        Path dir = aar.resolveSibling("unpacked/" + aar.getFileName().toString().replace(".aar", ""));
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                Path out = dir.resolve(e.getName());
                // Directory entries are skipped because createDirectories below makes each file's
                // parent anyway.
                if (e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // Any jar entry, inside libs as well as at the top, is copied out and then has its
                // classes extracted.
                if (e.getName().endsWith(".jar")) {
                    unjar(out, classesDir);
                } else if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                    String xml = Files.readString(out, StandardCharsets.UTF_8);
                    Files.writeString(out, ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>"));
                }
            }
        }
        return dir;
    }

    static void unjar(Path jar, Path classesDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only .class entries are copied. Files.copy reads the current entry to its end
                // without closing the stream, so the loop can go on to the next entry. A class
                // found in two jars is taken from the later one.
                if (!e.isDirectory() && e.getName().endsWith(".class")) {
                    Path out = classesDir.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * extra must hold "-J" followed by a directory, which is created before aapt runs; both calls
     * in main pass one.
     */
    static void aapt(Path manifest, Path frameworkRes, List<String> resDirs, List<String> extra) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes.toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(extra);
        Files.createDirectories(Path.of(extra.get(extra.indexOf("-J") + 1)));
        // inheritIO sends aapt's output to the build's console, and waitFor blocks until it exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
        }
    }

    /**
     * Returns group 1 of the first match and throws IllegalStateException naming the pattern when
     * there is none.
     */
    static String match(Pattern p, String text) {
        Matcher m = p.matcher(text);
        if (!m.find()) {
            throw new IllegalStateException("no " + p + " found");
        }
        return m.group(1);
    }
}
