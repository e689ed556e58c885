// Build step that Maven runs (exec-maven-plugin) in place of the Android Gradle plugin:
//   aar <aars dir> <unpack dir> <classes dir>   unpacks each AAR, puts its classes on one folder and
//                                               rewrites its resources into a form that aapt 1 reads
//   res <manifest> <res dir> <unpack dir> <framework-res.apk> <android-all jar> <out dir>
//                                               runs aapt: R.java for the app and each library, the
//                                               resource package, and Robolectric's test_config
//   plugin <in jar> <out jar>                   makes the served synthetic-view compiler plugin load
//                                               in the plain (not embeddable) Kotlin compiler
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        // The first argument picks the step and the rest are positional paths, in the order shown
        // in the header; any other step name throws with that name as the message.
        switch (args[0]) {
            case "aar" -> unpackAars(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
            case "res" -> runAapt(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), Path.of(args[4]), Path.of(args[5]), Path.of(args[6]));
            case "plugin" -> patchPlugin(Path.of(args[1]), Path.of(args[2]));
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    // ---- AARs ----

    static void unpackAars(Path aars, Path unpacked, Path classes) throws IOException {
        Files.createDirectories(classes);
        List<Path> files;
        // The AARs are sorted by file name, and unzip replaces existing files. So when two AARs
        // carry the same class, the copy in the later name ends up in the shared classes folder.
        try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : files) {
            // Each AAR gets its own folder named after the file without ".aar" (for example
            // "foo.aar" unpacks to "unpacked/foo"). runAapt later treats each such subfolder as
            // one library.
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            // classes.jar and every jar under libs go into the one classes folder.
            for (Path jar : jarsOf(dir)) unzip(jar, classes);
        }
        // The first pass reads the values files of all libraries before anything is rewritten. It
        // keeps each macro's trimmed body by name and records which attr names some library
        // defines. Because DEFINED is complete before the second pass, a styleable in one library
        // can rely on a definition in another.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
        Pattern definition = Pattern.compile("<attr\\b[^>]*>");
        for (Path f : resFiles(unpacked, "values")) {
            String s = Files.readString(f);
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            Matcher d = definition.matcher(s);
            while (d.find()) if (d.group().contains("format=") || !d.group().endsWith("/>")) DEFINED.add(attrName(d.group()));
        }
        // The second pass covers every XML file in any res subfolder. It rewrites in memory and
        // writes back only files whose text changed.
        for (Path f : resFiles(unpacked, "")) {
            String s = Files.readString(f), o = s;
            String folder = f.getParent().getFileName().toString();
            if (folder.startsWith("values")) {
                // A bare <id name="x"/> becomes the generic <item type="id" name="x"/> form.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Macro definitions are deleted here; their bodies were captured in the first pass
                // and are inlined further down.
                s = macro.matcher(s).replaceAll("");
                // A dimen whose value is digits and dots ending in % (for example "50%") becomes
                // an untyped-format item of type dimen.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                // styleable() rewrites only the attrs between the opening and closing tags. The
                // opening tag and the closing tag, with its leading whitespace, pass through
                // unchanged.
                s = replaceAll(Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(\\s*</declare-styleable>)", Pattern.DOTALL), s, AndroidBuild::styleable);
            }
            // "@+id/" makes aapt create the id when no values file declares it, so layouts that
            // only reference an id still compile.
            if (folder.startsWith("layout")) s = s.replace("\"@id/", "\"@+id/");
            // Substitution runs at most three rounds, so a macro whose body names another macro is
            // resolved up to three levels deep. A deeper reference stays as "@macro/…".
            for (int i = 0; i < 3 && s.contains("@macro/"); i++)
                s = replaceAll(Pattern.compile("@macro/([\\w.]+)"), s, m -> macros.get(m.group(1)));
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    /**
     * Holds the attr names that some unpacked library defines. It is filled by unpackAars and read
     * by styleable, and it is static so it keeps its contents for the rest of the JVM run.
     */
    static final Set<String> DEFINED = new HashSet<>();

    // aapt 1 refuses a framework attribute listed twice in one styleable, or with a format of its
    // own, and an attribute that no file defines.
    static String styleable(Matcher m) {
        // Only the first attr of each name is kept; later ones with the same name are dropped
        // whole.
        Set<String> seen = new HashSet<>();
        StringBuilder out = new StringBuilder(m.group(1));
        // Each match is one attr element, self-closing or with a body up to </attr>, including the
        // whitespace before it so indentation survives. Text between matches, such as XML
        // comments, is not copied to the output.
        Matcher a = Pattern.compile("\\s*<attr\\b[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(m.group(2));
        while (a.find()) {
            String attr = a.group(), name = attrName(attr);
            if (!seen.add(name)) continue;
            // An "android:" attr loses its own format, so <attr name="android:textColor"
            // format="color"/> becomes <attr name="android:textColor"/>. A bare self-closing attr
            // that no library defines gets format="reference", which turns the reference into a
            // definition.
            if (name.startsWith("android:")) attr = attr.replaceAll("\\s+format=\"[^\"]*\"", "");
            else if (!DEFINED.contains(name) && !attr.contains("format=") && !attr.contains("</attr>"))
                attr = attr.replace("/>", " format=\"reference\"/>");
            out.append(attr);
        }
        // The kept attrs are followed by the original closing part.
        return out.append(m.group(3)).toString();
    }

    static String attrName(String attr) {
        // Returns the first name="…" in the tag text, with any "android:" prefix kept, so
        // framework and library attrs stay distinct keys.
        Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(attr);
        n.find();
        return n.group(1);
    }

    // ---- aapt ----

    static void runAapt(Path manifest, Path res, Path unpacked, Path frameworkRes, Path androidAll, Path out) throws Exception {
        List<Path> libraries = new ArrayList<>();
        // Each direct subfolder of the unpack folder is one library. Sorting fixes the order of
        // the -S and -A options from run to run.
        try (Stream<Path> s = Files.list(unpacked)) { libraries = s.sorted().toList(); }
        List<String> packages = new ArrayList<>();
        // The app's res comes first among the -S folders, and aapt lets the first match win, so
        // app resources override library ones. --auto-add-overlay lets resources that exist only
        // in a library folder be added. The framework extras package is built first so its ids are
        // available as an include.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkExtras(unpacked, frameworkRes, androidAll, out).toString(),
                "-I", frameworkRes.toString(), "-S", res.toString()));
        for (Path lib : libraries) {
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            if (Files.isDirectory(lib.resolve("assets"))) { cmd.add("-A"); cmd.add(lib.resolve("assets").toString()); }
            Path libManifest = lib.resolve("AndroidManifest.xml");
            // Each library package is collected for --extra-packages, which makes aapt write an
            // R.java for that package as well as the app's. A library without a manifest gets no R
            // class.
            if (Files.exists(libManifest)) packages.add(packageOf(libManifest));
        }
        Path gen = out.resolve("generated-sources/r");
        Files.createDirectories(gen);
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", out.resolve("resources.apk").toString()));
        exec(cmd);
        // Robolectric reads this properties file from the test classpath to find the merged
        // manifest, the compiled resource package and the app package. The paths are absolute, so
        // tests find them from any working directory.
        Path config = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + out.resolve("resources.apk").toAbsolutePath() + "\n"
                + "android_custom_package=" + packageOf(manifest) + "\n");
    }

    // The libraries name framework attributes and colours newer than Debian's framework-res.apk
    // (API 29). They go into a second package named android, under their real ids from android-all.
    static Path frameworkExtras(Path unpacked, Path frameworkRes, Path androidAll, Path out) throws Exception {
        Set<String> known = new HashSet<>();
        // The dump lists entries such as "android:attr/textColor:", which become keys like
        // "attr/textColor".
        Matcher k = Pattern.compile("android:(\\w+/\\w+):").matcher(run(List.of("aapt", "dump", "resources", frameworkRes.toString())));
        while (k.find()) known.add(k.group(1));
        Set<String> wanted = new TreeSet<>();
        // This matches four kinds of framework use: "@android:color/x", "?android:attr/y", an
        // android:z= attribute, and name="android:w" inside a styleable. For example,
        // android:layout_width= matches the fourth group and becomes "attr/layout_width". Only
        // colours and attrs are collected.
        Pattern use = Pattern.compile("@android:(color)/(\\w+)|\\?android:attr/(\\w+)|\\bandroid:(\\w+)=|name=\"android:(\\w+)\"");
        for (Path f : resFiles(unpacked, "")) {
            Matcher m = use.matcher(Files.readString(f));
            while (m.find()) {
                String name = m.group(1) != null ? "color/" + m.group(2)
                        : "attr/" + (m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5));
                // A TreeSet drops duplicates and keeps the generated values file in sorted order.
                if (!known.contains(name)) wanted.add(name);
            }
        }
        StringBuilder values = new StringBuilder("<resources>\n");
        // The null parent makes android.R load only from the android-all jar. Each static int
        // field read from it is the real public id.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String name : wanted) {
                String type = name.substring(0, name.indexOf('/')), entry = name.substring(type.length() + 1);
                int id;
                try { id = loader.loadClass("android.R$" + type).getField(entry).getInt(null); }
                catch (NoSuchFieldException e) { continue; }
                // A new attr accepts every common value format, so any library use type-checks. A
                // new colour gets a placeholder grey. The public tag pins the real id: for
                // example, 16844000 is written as id="0x010104e0", zero-padded to eight hex
                // digits.
                values.append(type.equals("attr")
                        ? "  <attr name=\"" + entry + "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n"
                        : "  <color name=\"" + entry + "\">#FF808080</color>\n");
                values.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, entry, id));
            }
        }
        Path dir = out.resolve("framework-extras");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n"));
        // The manifest names the package android so these entries resolve as android: resources.
        // The -x flag has aapt build a non-application package, so the pinned ids can sit in the
        // framework range.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        Path apk = dir.resolve("framework-extras.apk");
        exec(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    // ---- the synthetic-view compiler plugin ----

    // It is built for the embeddable compiler (com.intellij relocated); kotlin-maven-plugin runs the
    // plain one. Its classes are moved back, and the call that reports the plugin as removed goes.
    static void patchPlugin(Path in, Path out) throws IOException {
        // Only names under the relocated prefix change:
        // "org/jetbrains/kotlin/com/intellij/psi/PsiElement" becomes
        // "com/intellij/psi/PsiElement". All other names pass through unchanged.
        Remapper relocation = new Remapper() {
            @Override public String map(String name) {
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Each entry is read whole; bytes of non-class entries are copied unchanged.
                byte[] bytes = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Frames and max stack are not recomputed (flags 0). The call is replaced by
                    // POP2, which removes two one-word stack values, so the result stays
                    // consistent only for a call that takes two one-word operands and returns
                    // nothing.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(new ClassVisitor(Opcodes.ASM9, writer) {
                        @Override public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                            return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exc)) {
                                @Override public void visitMethodInsn(int op, String owner, String method, String d, boolean itf) {
                                    if (method.equals("reportRemovedError")) { super.visitInsn(Opcodes.POP2); return; }
                                    super.visitMethodInsn(op, owner, method, d, itf);
                                }
                            };
                        }
                    }, relocation), 0);
                    bytes = writer.toByteArray();
                }
                // Directory entries are dropped. Each file gets a fresh ZipEntry so the old
                // entry's size and compression data, which may no longer match rewritten class
                // bytes, are not carried over.
                if (!e.isDirectory()) {
                    zout.putNextEntry(new ZipEntry(e.getName()));
                    zout.write(bytes);
                }
            }
        }
    }

    // ---- helpers ----

    static String replaceAll(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        return m.appendTail(sb).toString();
    }

    static List<Path> resFiles(Path unpacked, String folderPrefix) throws IOException {
        try (Stream<Path> s = Files.walk(unpacked)) {
            // The walk covers the whole tree, so a res folder at any depth counts. The prefix ""
            // matches every res subfolder, and "values" also matches qualified folders such as
            // values-v21.
            return s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getParent().getFileName().toString().equals("res")
                    && p.getParent().getFileName().toString().startsWith(folderPrefix)).toList();
        }
    }

    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, then the jars in libs in listing order.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        return jars;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = to.resolve(e.getName()).normalize();
                // Directory entries are skipped, as is any entry whose normalized path falls
                // outside the destination. Parent folders are created as needed and existing files
                // are replaced.
                if (e.isDirectory() || !target.startsWith(to)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // Returns the first package="…" in the file, or "" when there is none.
        return m.find() ? m.group(1) : "";
    }

    static String run(List<String> cmd) throws Exception {
        // Standard error is merged into standard output so that one read drains everything before
        // waitFor. On a non-zero exit, the error message drops lines that start with "ResourceType
        // W".
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(cmd.get(0) + " failed:\n" + output.replaceAll("(?m)^ResourceType W.*\n", ""));
        return output;
    }

    static void exec(List<String> cmd) throws Exception {
        String output = run(cmd);
        // Of a successful run's output, only lines containing "error" or starting with "warning"
        // are printed.
        output.lines().filter(l -> l.contains("error") || l.startsWith("warning")).forEach(System.out::println);
    }
}
