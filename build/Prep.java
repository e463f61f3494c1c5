// Build step (run by exec-maven-plugin): unpacks the AARs copied to target/aars into the class folders,
// compiles the app and library resources with aapt1 and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prep {
    static final Pattern ID = Pattern.compile("<id (name=\"[^\"]*\")\\s*/>");
    static final Pattern NEW_DIR = Pattern.compile("res/[^/]*-v(3\\d|[4-9]\\d)(-[^/]*)?/.*"); // API 30+: unknown to aapt's API 29
    static final Pattern NEW_ATTR = Pattern.compile("\\s*<(item|attr) name=\"android:(lStar)\"[^>]*?(/>|>[^<]*</\\1>)|\\s+android:(lStar)=\"[^\"]*\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), t = base.resolve("target"), aars = t.resolve("aars");
        String appPkg = args[1];
        Set<String> pkgs = new LinkedHashSet<>();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", t + "/app.ap_", "-J", t + "/generated-sources/r"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        if (!Files.exists(manifest)) {
            manifest = t.resolve("AndroidManifest.xml");
            Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + appPkg + "\"/>\n");
        }
        cmd.addAll(List.of("-M", manifest.toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base + "/src/main/res"));
        long newest = Files.getLastModifiedTime(manifest).toMillis();
        for (Path aar : list(aars)) {
            boolean test = aar.getParent().getFileName().toString().equals("test");
            String name = aar.getFileName().toString().replace(".aar", "");
            Path stamp = t.resolve("aar-res/" + name + ".pkg"), res = t.resolve("aar-res/" + name + "/res");
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0)
                Files.writeString(Files.createDirectories(stamp.getParent()).resolve(stamp.getFileName()),
                        unpack(aar, t.resolve(test ? "test-classes" : "classes"), test ? null : res));
            String pkg = Files.readString(stamp);
            newest = Math.max(newest, Files.getLastModifiedTime(stamp).toMillis());
            if (!pkg.isEmpty()) pkgs.add(pkg);
            if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        }
        cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        for (Path p : walk(base.resolve("src/main/res"))) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        Path apk = t.resolve("app.ap_");
        if (!Files.exists(apk) || Files.getLastModifiedTime(apk).toMillis() < newest) {
            Files.createDirectories(t.resolve("generated-sources/r"));
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        }
        Files.deleteIfExists(t.resolve("generated-sources/r/" + appPkg.replace('.', '/') + "/R.java"));
        Path cfg = Files.createDirectories(t.resolve("test-classes/com/android/tools")).resolve("test_config.properties");
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + appPkg + "\n");
    }

    static List<Path> list(Path dir) throws IOException { return walk(dir).stream().filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }

    static List<Path> walk(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.walk(dir)) { return s.toList(); }
    }

    /** Unpacks classes.jar and libs/*.jar into out, res/ into res (fixed up for aapt1); returns the R package or "". */
    static String unpack(Path aar, Path out, Path res) throws IOException {
        String pkg = "";
        boolean hasR = false;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    ZipInputStream in = new ZipInputStream(z.getInputStream(e));
                    for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        if (c.isDirectory() || cn.endsWith("module-info.class") || cn.matches("META-INF/[^/]*\\.(SF|RSA|DSA|MF)")) continue;
                        Path f = out.resolve(cn);
                        Files.createDirectories(f.getParent());
                        if (cn.startsWith("META-INF/services/") && Files.exists(f)) {
                            Set<String> lines = new LinkedHashSet<>(Files.readAllLines(f));
                            lines.addAll(new String(in.readAllBytes()).lines().toList());
                            Files.write(f, lines);
                        } else Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (res != null && n.startsWith("res/") && !e.isDirectory() && !NEW_DIR.matcher(n).matches()) {
                    Path f = res.getParent().resolve(n);
                    Files.createDirectories(f.getParent());
                    byte[] b = z.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml") && !n.startsWith("res/raw")) {
                        String s = ID.matcher(new String(b, "UTF-8")).replaceAll("<item type=\"id\" $1/>");
                        b = NEW_ATTR.matcher(s).replaceAll("").getBytes("UTF-8");
                    }
                    Files.write(f, b);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) hasR = e.getSize() != 0;
            }
        }
        return hasR && res != null ? pkg : "";
    }
}
