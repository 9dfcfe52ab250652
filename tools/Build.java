// Build helper run by Maven in generate-sources: unpacks the AARs onto the class paths, makes their res
// readable by Debian's aapt (aapt1), merges the manifests, runs aapt once for R and the resources apk,
// writes one R class per library package and Robolectric's test_config.properties.
// Usage: java tools/Build.java <project dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * All state is static: main assigns base and target first, and every other method resolves its
 * paths against them, so they only work after that assignment.
 */
public class Build {
    /**
     * Replaces every ${applicationId} placeholder in the merged manifest, and marks the one
     * package whose R class aapt already writes, so libraryRClasses skips it.
     */
    static final String APP_PACKAGE = "com.prinobex.syanh.syanhbaytak";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Passed to aapt with -I so that references to android: attributes and resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<Path> compile = aars("aars-compile.txt");
        List<Path> test = new ArrayList<>(aars("aars-test.txt"));
        // An AAR on both lists is unpacked once, into classes, and not again into test-classes.
        test.removeAll(compile);
        Path stamp = target.resolve("aapt/stamp");
        // The stamp is written only as the last step of main, so a run that failed in aapt leaves
        // no fresh stamp and the next build runs everything again.
        if (Files.exists(stamp) && newest() < Files.getLastModifiedTime(stamp).toMillis()) {
            System.out.println("resources are up to date");
            return;
        }
        List<Path> resDirs = new ArrayList<>();
        List<Path> manifests = new ArrayList<>();
        // Maps each library's R.txt path to the package in its manifest; insertion order follows
        // the compile list.
        Map<Path, String> packages = new LinkedHashMap<>();
        for (Path aar : compile) {
            Path dir = unpack(aar, target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                fixRes(dir.resolve("res"));
                resDirs.add(dir.resolve("res"));
            }
            manifests.add(dir.resolve("AndroidManifest.xml"));
            // A missing or empty R.txt means the library declares no symbols, so no R class is
            // written for it.
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0)
                packages.put(dir.resolve("R.txt"), packageOf(dir.resolve("AndroidManifest.xml")));
        }
        // Test-only AARs add classes alone; their res and manifests are not merged.
        for (Path aar : test) unpack(aar, target.resolve("test-classes"));
        Path manifest = target.resolve("AndroidManifest.xml");
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), manifests, manifest);

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("aapt"));
        // -m with -J writes R.java into package folders under gen, --output-text-symbols writes
        // the R.txt that libraryRClasses reads, and --auto-add-overlay lets the library -S dirs
        // add resources the app res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-m", "-J", gen.toString(),
                "--output-text-symbols", target.resolve("aapt").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Failing here throws before the stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Must run after aapt, since it reads target/aapt/R.txt.
        libraryRClasses(packages, gen);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stamp, "");
    }

    /**
     * The file holds paths joined by the platform separator; on Linux "a.aar:b.aar" gives two
     * paths. A blank file returns an empty list rather than splitting "" into one empty path.
     */
    static List<Path> aars(String list) throws IOException {
        String text = Files.readString(target.resolve(list)).trim();
        if (text.isEmpty()) return List.of();
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /**
     * Latest modification time over the listed inputs, walking directories and taking plain files
     * as they are; missing inputs are skipped, and with none present it returns 0.
     */
    static long newest() throws IOException {
        long t = 0;
        for (String s : List.of("src/main/res", "src/main/AndroidManifest.xml", "pom.xml", "tools/Build.java")) {
            Path p = base.resolve(s);
            if (!Files.exists(p)) continue;
            try (Stream<Path> w = Files.walk(p)) {
                for (Path f : (Iterable<Path>) w::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static Path unpack(Path aar, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> l = Files.list(dir.resolve("libs"))) { l.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // META-INF is left out so no library's manifest or signature files land in the
                    // shared class output.
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    Path out = classes.resolve(e.getName()).normalize();
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    // aapt2-only spellings that aapt1 rejects.
    static void fixRes(Path res) throws IOException {
        // Rewrites <id name="x"/> as <item type="id" name="x"/>.
        Pattern id = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
        // Drops format from android: attr references in either attribute order, e.g. <attr
        // name="android:gravity" format="integer"/> becomes <attr name="android:gravity"/>.
        Pattern attrFormat = Pattern.compile("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
        Pattern formatAttr = Pattern.compile("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")");
        try (Stream<Path> w = Files.walk(res)) {
            for (Path f : (Iterable<Path>) w::iterator) {
                if (!f.toString().endsWith(".xml")) continue;
                String s = Files.readString(f), t;
                // Only values* folders hold these declarations; elsewhere "@id/x" becomes
                // "@+id/x", so aapt1 creates the id instead of requiring a prior declaration.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    t = id.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    t = attrFormat.matcher(t).replaceAll("$1");
                    t = formatAttr.matcher(t).replaceAll("<attr $1");
                } else {
                    t = s.replace("\"@id/", "\"@+id/");
                }
                // Files are written only when changed, so untouched files keep their times.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS in key and getNamespaceURI in clean.
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static String packageOf(Path manifest) throws Exception {
        return parse(manifest).getDocumentElement().getAttribute("package");
    }

    /**
     * Starts from the app manifest and takes from each library only top-level uses-permission
     * elements and the children of application; keys already present in the app, or in an earlier
     * library, win. Requires the app manifest to have an application element.
     */
    static void mergeManifests(Path app, List<Path> libs, Path out) throws Exception {
        Document doc = parse(app);
        Element root = doc.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) seen.add(key((Element) n));
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) seen.add(key((Element) n));
        for (Path lib : libs) {
            if (!Files.exists(lib)) continue;
            Element libRoot = parse(lib).getDocumentElement();
            for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                // seen.add returns false for a repeat, so a second uses-permission for
                // android.permission.INTERNET is dropped; new permissions go just before
                // application.
                if (e.getTagName().equals("uses-permission") && seen.add(key(e))) root.insertBefore(doc.importNode(e, true), application);
                if (e.getTagName().equals("application"))
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c instanceof Element && seen.add(key((Element) c))) application.appendChild(doc.importNode(c, true));
            }
        }
        clean(root);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        // Replacing in the serialized text covers every attribute, those imported from libraries
        // included.
        Files.writeString(out, w.toString().replace("${applicationId}", APP_PACKAGE));
    }

    /**
     * Elements without android:name all share the key "tag:", so after the first, later unnamed
     * elements of that tag are dropped.
     */
    static String key(Element e) {
        return e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name");
    }

    /**
     * Removes tools-namespace attributes and the xmlns:tools declaration, whose value is that
     * namespace URI; it walks backwards because each removal shrinks the live attribute map.
     */
    static void clean(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())
                    || "http://schemas.android.com/tools".equals(a.getValue())) e.removeAttributeNode(a);
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) clean((Element) n);
    }

    // One R per library package, with that library's symbols and the app's ids.
    static void libraryRClasses(Map<Path, String> packages, Path gen) throws IOException {
        // App R.txt lines read "type class name value", e.g. "int string app_name 0x7f0b0001"
        // becomes "string app_name" → "int 0x7f0b0001"; splitting at most four ways keeps int[]
        // values such as "{ 0x7f010000, 0x7f010001 }" whole.
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("aapt/R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>();
        packages.forEach((rtxt, pkg) -> {
            if (pkg.equals(APP_PACKAGE)) return;
            try {
                for (String line : Files.readAllLines(rtxt)) {
                    String[] p = line.split(" ", 4);
                    if (p.length < 4) continue;
                    String value = ids.get(p[1] + " " + p[2]);
                    // Values come from the app's final table, so library R fields match the ids
                    // aapt assigned; symbols absent from that table are skipped.
                    if (value == null) continue;
                    String type = value.substring(0, value.indexOf(' '));
                    String v = value.substring(value.indexOf(' ') + 1);
                    String decl = type.equals("int[]")
                            ? "public static final int[] " + p[2] + " = " + v + ";"
                            : "public static final int " + p[2] + " = " + v + ";";
                    // Sorted maps and sets give stable output and merge identical declarations
                    // from libraries sharing a package.
                    byPackage.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeSet<>()).add(decl);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        for (Map.Entry<String, Map<String, Set<String>>> e : byPackage.entrySet()) {
            StringBuilder s = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> type : e.getValue().entrySet()) {
                s.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String d : type.getValue()) s.append("    ").append(d).append('\n');
                s.append("  }\n");
            }
            s.append("}\n");
            // Written under gen beside aapt's own R.java, in the folder for the library's package.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, s.toString());
        }
    }
}
