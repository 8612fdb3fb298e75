/*
 * Runs in four stages that share nothing but the file tree under the target directory, and each
 * stage needs the one before it. First it wipes and recreates generated-sources/android. Then it
 * unpacks each listed AAR, which yields the resource directories and extra R packages. Next it
 * runs a single aapt invocation over all of them. Last it generates binding sources from the app's
 * own layouts. Unpacked AARs persist between runs through a marker file, while the generated
 * sources are rebuilt from scratch each time.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Android build step that Maven runs in generate-sources (see pom.xml), doing what the Android Gradle plugin would:
 * unpacks the AARs that target/aars-*.txt list and puts their classes on the class paths, links the app's, the stubs' and
 * the AARs' resources with Debian's aapt into target/resources.ap_ and the R classes, and writes the view-binding classes
 * (and, for layouts tagged "layout/…_0", the data-binding classes and mappers) from res/layout.
 * Usage: java buildtools/AndroidPrep.java <target dir> <framework-res.apk>
 */
public class AndroidPrep {
    /**
     * Used as the package and directory of every generated binding and mapper class, and dropped
     * from the --extra-packages list in main.
     */
    static final String APP = "com.beldera.app";
    /**
     * Only matches because writeBindings makes its parser namespace-aware; getAttributeNS with
     * this URI returns an empty string when the attribute is absent.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Relative paths such as src/main/res resolve against the working directory, so this must be
     * started from the module root; fewer than two arguments fails at once with an index
     * exception.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        String framework = args[1];
        Path gen = target.resolve("generated-sources/android");
        // Wiping the whole tree first means bindings for deleted layouts or dropped AAR packages
        // never linger.
        deleteTree(gen);
        Files.createDirectories(gen);

        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists counts as main only, so its jars are extracted once, into classes,
        // and test-classes gets just the test-only ones; the match uses Path equality, so both
        // lists must spell the path the same way.
        testAars.removeAll(mainAars);

        List<String> resDirs = new ArrayList<>();
        resDirs.add("src/main/res");
        if (Files.isDirectory(Path.of("stubs/src/main/res"))) resDirs.add("stubs/src/main/res");
        Set<String> packages = new LinkedHashSet<>();
        // Only main AARs contribute resources. A package joins the extra set only when the AAR
        // ships a non-empty R.txt, and the LinkedHashSet keeps first-seen order while dropping a
        // package that two AARs share.
        for (Path aar : mainAars) {
            Path dir = unpack(aar, target.resolve("aars"), target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        // Test AARs supply classes only; their resources are never passed to aapt.
        for (Path aar : testAars) unpack(aar, target.resolve("aars"), target.resolve("test-classes"));
        packages.remove(APP);

        Path manifest = Path.of("src/main/AndroidManifest.xml");
        Files.copy(manifest, target.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
        // In aapt, -f overwrites existing outputs and -m writes R sources into package directories
        // under -J. --auto-add-overlay lets a later -S directory add resources the earlier ones
        // lack instead of failing, and with several -S directories the leftmost match wins, so
        // src/main/res overrides stubs and AARs.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt expects the extra packages joined by colons, for example a:b:c for three AARs.
            cmd.add(String.join(":", packages));
        }
        // inheritIO streams aapt's own errors into the build log; any non-zero exit aborts the
        // whole step before bindings are written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Bindings come only from the app's layouts, not from stubs or AARs.
        writeBindings(Path.of("src/main/res"), gen);
    }

    /**
     * A missing file yields an empty list. The contents are trimmed and split on the platform path
     * separator, and blank pieces are skipped, so an empty file or a doubled separator adds no
     * entries.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        for (String p : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!p.isBlank()) list.add(Path.of(p));
        }
        return list;
    }

    /** Unzips an AAR once, fixes what aapt v1 can't read in its values, and copies its classes into classesDir. */
    static Path unpack(Path aar, Path aarsDir, Path classesDir) throws IOException {
        // The unpack directory is keyed by the AAR's file name alone, with the .aar suffix
        // removed.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarsDir.resolve(name);
        // The marker is created only after unzipping and rewriting finish, so an interrupted run
        // leaves no marker and the next run deletes the partial directory and starts again.
        if (!Files.exists(dir.resolve(".done"))) {
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir);
            Path values = dir.resolve("res");
            if (Files.isDirectory(values)) {
                try (Stream<Path> files = Files.walk(values)) {
                    // Matches values and every qualified variant such as values-v21, since only
                    // the parent directory's name prefix is checked.
                    for (Path xml : files.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                            && f.toString().endsWith(".xml")).toList()) {
                        String s = Files.readString(xml);
                        // Three textual rewrites run in order. An id element such as id name="x"
                        // becomes item type="id" name="x". Then any format attribute written
                        // directly after or directly before an android: attr name is removed, so
                        // attr name="android:textColor" format="color" keeps only its name.
                        String fixed = s.replaceAll("<id name=", "<item type=\"id\" name=")
                                .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                        // Files with no match are left untouched.
                        if (!fixed.equals(s)) Files.writeString(xml, fixed);
                    }
                }
            }
            Files.createFile(dir.resolve(".done"));
        }
        // Jars are extracted on every call, not only on first unpack, so the class directory is
        // refilled even when the unpacked AAR is reused.
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // classes.jar goes first, then libs in listing order; an entry present in several jars
        // ends up with the content of the last one extracted.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir);
        return dir;
    }

    /**
     * The caller's stream is closed with the ZipInputStream. Directory entries are skipped because
     * each file's parents are created on demand, and module-info.class is skipped so no module
     * descriptor lands in the merged class directory.
     */
    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path out = to.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry's bytes before getNextEntry advances.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Takes the first package="…" occurrence in the raw text without parsing XML; a manifest with
     * none stops the build.
     */
    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /**
     * Sorting paths in reverse puts every child before its parent (a/b/c after a/b), so each
     * directory is already empty when it is deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path p : all.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }

    // ---- view binding / data binding -------------------------------------------------------------------------------

    record Field(String name, String type, String id, String include) {}

    /**
     * Walks every layout-prefixed directory, qualifiers included. After sorting, the first path
     * for each file name wins and same-named variants are skipped, so each binding reflects
     * exactly one variant.
     */
    static void writeBindings(Path res, Path gen) throws Exception {
        Path out = gen.resolve(APP.replace('.', '/') + "/databinding");
        Files.createDirectories(out);
        Map<String, String> dataBindingTags = new LinkedHashMap<>();
        List<Path> layouts;
        try (Stream<Path> files = Files.walk(res)) {
            layouts = files.filter(f -> f.getParent().getFileName().toString().startsWith("layout")
                    && f.toString().endsWith(".xml")).sorted().toList();
        }
        Set<String> done = new LinkedHashSet<>();
        for (Path layout : layouts) {
            String layoutName = layout.getFileName().toString().replaceAll("\\.xml$", "");
            if (!done.add(layoutName)) continue;
            // Namespace awareness is required for the android:id and android:tag lookups; without
            // it every id reads as empty and bindings get no fields.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
            List<Field> fields = new ArrayList<>();
            // The root element is visited too, so an id on the root becomes a field like any
            // other.
            collect(root, fields, new LinkedHashSet<>());
            // For example, activity_main gives ActivityMainBinding.
            String cls = pascal(layoutName) + "Binding";
            String tag = root.getAttributeNS(ANDROID_NS, "tag");
            // A layout named item_card is a data-binding layout only when its root carries
            // android:tag exactly layout/item_card_0; any other or missing tag yields a view
            // binding.
            boolean data = tag.equals("layout/" + layoutName + "_0");
            if (data) dataBindingTags.put(tag, layoutName);
            Files.writeString(out.resolve(cls + ".java"),
                    bindingClass(cls, layoutName, viewType(root.getTagName()), fields, data), StandardCharsets.UTF_8);
        }
        // Mappers are written only when at least one data-binding layout exists.
        if (!dataBindingTags.isEmpty()) writeMappers(gen, dataBindingTags);
    }

    static void collect(Element e, List<Field> fields, Set<String> names) {
        String id = e.getAttributeNS(ANDROID_NS, "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            // Takes the text after the first slash, so @+id/tv_title gives id tv_title and field
            // tvTitle.
            String idName = id.substring(id.indexOf('/') + 1);
            String name = camel(idName);
            if (names.add(name)) {
                if (e.getTagName().equals("include")) {
                    // The layout attribute of include has no namespace; @layout/item_head gives a
                    // field of type ItemHeadBinding.
                    String layout = e.getAttribute("layout").replace("@layout/", "");
                    fields.add(new Field(name, pascal(layout) + "Binding", idName, layout));
                } else {
                    fields.add(new Field(name, viewType(e.getTagName()), idName, null));
                }
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) collect(child, fields, names);
        }
    }

    /**
     * Dotted tags are already qualified. Every other bare tag is assumed to live in
     * android.widget, so TextView becomes android.widget.TextView, while merge and include fall
     * back to plain View.
     */
    static String viewType(String tag) {
        if (tag.contains(".")) return tag;
        return switch (tag) {
            case "View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView" -> "android.view." + tag;
            case "WebView" -> "android.webkit.WebView";
            case "merge", "include" -> "android.view.View";
            default -> "android.widget." + tag;
        };
    }

    /**
     * Splits on underscores and skips empty pieces from leading or doubled underscores. The first
     * piece is lowercased at its first letter and later pieces are capitalized, with all other
     * letters kept as they are; for example _Rv__item_list gives rvItemList.
     */
    static String camel(String snake) {
        StringBuilder b = new StringBuilder();
        for (String part : snake.split("_")) {
            if (part.isEmpty()) continue;
            b.append(b.length() == 0 ? part.substring(0, 1).toLowerCase() : part.substring(0, 1).toUpperCase());
            b.append(part.substring(1));
        }
        return b.toString();
    }

    static String pascal(String snake) {
        String c = camel(snake);
        return c.substring(0, 1).toUpperCase() + c.substring(1);
    }

    /**
     * Produces one of two shapes. A data binding is a non-final ViewDataBinding with a public
     * (component, root) constructor, no-op overrides and setRootTag called after all fields are
     * assigned. A view binding is a final class with a private constructor that casts root to the
     * root tag's type, which getRoot then returns covariantly.
     */
    static String bindingClass(String cls, String layout, String rootType, List<Field> fields, boolean data) {
        StringBuilder b = new StringBuilder();
        b.append("// Generated by buildtools/AndroidPrep.java from res/layout/").append(layout).append(".xml\n");
        b.append("package ").append(APP).append(".databinding;\n\n");
        b.append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n");
        b.append("import ").append(APP).append(".R;\n\n");
        if (data) {
            b.append("public class ").append(cls).append(" extends androidx.databinding.ViewDataBinding {\n");
        } else {
            b.append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n");
            b.append("    private final ").append(rootType).append(" rootView;\n");
        }
        for (Field f : fields) b.append("    public final ").append(f.type).append(' ').append(f.name).append(";\n");
        b.append('\n');
        if (data) {
            b.append("    public ").append(cls).append("(androidx.databinding.DataBindingComponent component, View root) {\n");
            b.append("        super(component, root, 0);\n");
        } else {
            b.append("    private ").append(cls).append("(View root) {\n");
            b.append("        this.rootView = (").append(rootType).append(") root;\n");
        }
        for (Field f : fields) {
            // findViewById also matches root itself, so an id on the root resolves. An include
            // field is wrapped by its binding's bind, because the id set on include is given to
            // the included layout's root view.
            String find = "root.findViewById(R.id." + f.id + ")";
            b.append("        this.").append(f.name).append(" = ")
                    .append(f.include != null ? f.type + ".bind(" + find + ")" : find).append(";\n");
        }
        if (data) b.append("        setRootTag(root);\n");
        b.append("    }\n\n");
        if (data) {
            b.append("    @Override protected boolean onFieldChange(int id, Object object, int fieldId) { return false; }\n");
            b.append("    @Override public boolean setVariable(int id, Object value) { return false; }\n");
            b.append("    @Override protected void executeBindings() { }\n");
            b.append("    @Override public void invalidateAll() { }\n");
            b.append("    @Override public boolean hasPendingBindings() { return false; }\n\n");
        } else {
            b.append("    @Override\n    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n");
        }
        b.append("    public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n");
        b.append("        return inflate(inflater, null, false);\n    }\n\n");
        b.append("    public static ").append(cls)
                .append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n");
        // The layout is always inflated detached and added by hand afterwards, so attachToParent
        // true needs a non-null parent.
        b.append("        View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n");
        b.append("        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n");
        b.append("    public static ").append(cls).append(" bind(View root) {\n");
        b.append("        return new ").append(cls).append(data ? "(null, root);\n" : "(root);\n").append("    }\n}\n");
        return b.toString();
    }

    /**
     * The app mapper checks layouts in the order they were found, resolving a layout id to its
     * binding constructor and a tag string back to its layout. The overload taking a view array
     * and convertBrIdToString always return null, and an unknown tag gives 0.
     */
    static void writeMappers(Path gen, Map<String, String> tags) throws IOException {
        StringBuilder app = new StringBuilder();
        app.append("// Generated by buildtools/AndroidPrep.java: the data-binding layouts of this app.\n");
        app.append("package ").append(APP).append(";\n\n");
        app.append("import android.view.View;\nimport androidx.databinding.DataBindingComponent;\n");
        app.append("import androidx.databinding.ViewDataBinding;\n\n");
        app.append("public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {\n");
        app.append("    @Override\n    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {\n");
        for (String layout : tags.values()) {
            app.append("        if (layoutId == R.layout.").append(layout).append(") return new ").append(APP)
                    .append(".databinding.").append(pascal(layout)).append("Binding(component, view);\n");
        }
        app.append("        return null;\n    }\n\n");
        app.append("    @Override\n    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {\n");
        app.append("        return null;\n    }\n\n");
        app.append("    @Override\n    public int getLayoutId(String tag) {\n");
        for (Map.Entry<String, String> e : tags.entrySet()) {
            app.append("        if (\"").append(e.getKey()).append("\".equals(tag)) return R.layout.")
                    .append(e.getValue()).append(";\n");
        }
        app.append("        return 0;\n    }\n\n");
        app.append("    @Override\n    public String convertBrIdToString(int id) {\n        return null;\n    }\n}\n");
        // This directory already exists because writeBindings created its databinding child before
        // calling here.
        Path appDir = gen.resolve(APP.replace('.', '/'));
        Files.writeString(appDir.resolve("DataBinderMapperImpl.java"), app.toString());

        // A second mapper in the androidx.databinding package merges in the app mapper from its
        // constructor, and an empty DataBindingComponent interface is generated beside it.
        Path lib = gen.resolve("androidx/databinding");
        Files.createDirectories(lib);
        Files.writeString(lib.resolve("DataBinderMapperImpl.java"),
                "// Generated by buildtools/AndroidPrep.java: the mapper DataBindingUtil loads.\n"
                        + "package androidx.databinding;\n\n"
                        + "public class DataBinderMapperImpl extends MergedDataBinderMapper {\n"
                        + "    DataBinderMapperImpl() {\n        addMapper(new " + APP + ".DataBinderMapperImpl());\n    }\n}\n");
        Files.writeString(lib.resolve("DataBindingComponent.java"),
                "// Generated by buildtools/AndroidPrep.java: this app has no binding adapters.\n"
                        + "package androidx.databinding;\n\npublic interface DataBindingComponent {\n}\n");
    }
}
