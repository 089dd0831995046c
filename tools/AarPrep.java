/*
 * Turns the library archives of an Android build into plain classes and aapt-ready resources, then
 * runs aapt and writes R classes for the libraries. main picks a stage by its first argument. The
 * stages share only a directory layout. The unzip stage fills LIBS_TARGET with classes,
 * aar-res/NAME folders (each with a package file and a .done stamp) and platform/platform-res.zip.
 * The aapt stage later reads exactly those paths, so unzip must run first. Every file-listing step
 * sorts its paths, so repeated runs see the archives in the same order.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper for the Maven build of the app (run by exec-maven-plugin as a source-launched program).
 *
 *   unzip  LIBS_TARGET          unzips each AAR of LIBS_TARGET/aars: classes.jar and libs/*.jar into
 *                               LIBS_TARGET/classes, res/ (rewritten for aapt v1) and R.txt into
 *                               LIBS_TARGET/aar-res/NAME; reduces the platform jar to resources.arsc.
 *   classes AAR_DIR OUT         unzips the classes of each AAR of AAR_DIR into OUT (test-only AARs).
 *   aapt   APP_TARGET LIBS_TARGET MANIFEST RES PACKAGE EXTRA_PACKAGES SKIP_PACKAGES
 *                               runs aapt over the app's res and the AARs' res, writes the app's R
 *                               (and EXTRA_PACKAGES' copies), resources.ap_, and each library's R from
 *                               its R.txt with the merged values (SKIP_PACKAGES keep their own R).
 */
public class AarPrep {
    /**
     * A missing first argument throws ArrayIndexOutOfBoundsException, and an unknown one throws
     * IllegalArgumentException. For aapt, the seventh and eighth arguments are optional and become
     * empty strings.
     */
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "unzip" -> unzipAll(Paths.get(args[1]));
            case "classes" -> {
                for (Path aar : list(Paths.get(args[1]), ".aar")) extractClasses(aar, Paths.get(args[2]));
            }
            case "aapt" -> aapt(Paths.get(args[1]), Paths.get(args[2]), args[3], args[4], args[5],
                    args.length > 6 ? args[6] : "", args.length > 7 ? args[7] : "");
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * A missing directory yields an empty list rather than an error. An empty suffix matches every
     * entry, which is how aapt lists all aar-res folders. The result is sorted by path, so the
     * archives are always processed in name order.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    // ---- unzip ----

    static void unzipAll(Path target) throws Exception {
        Path classes = target.resolve("classes"), resRoot = target.resolve("aar-res");
        Files.createDirectories(classes);
        for (Path aar : list(target.resolve("aars"), ".aar")) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = resRoot.resolve(name), stamp = out.resolve(".done");
            // The .done stamp is written only after everything else, so an interrupted extraction
            // leaves no stamp and is redone on the next run. An archive older than or as old as
            // its stamp is skipped.
            if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0)
                continue;
            // Classes go into the shared classes folder before the per-archive folder is cleared.
            // Entries of different archives land in one tree.
            extractClasses(aar, classes);
            // Clearing first removes resources that a previous copy of this archive had but the
            // current one lacks.
            deleteTree(out);
            Files.createDirectories(out);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path dest = out.resolve(n);
                        Files.createDirectories(dest.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            String pkg = "";
            if (Files.exists(manifest)) {
                // Only the first package attribute is taken. With no manifest or no match, the
                // package file stays empty, and the aapt stage then ignores this archive.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) pkg = m.group(1);
            }
            Files.writeString(out.resolve("package"), pkg);
            if (Files.isDirectory(out.resolve("res"))) rewriteRes(out.resolve("res"));
            Files.writeString(stamp, "");
        }
        Path platform = target.resolve("platform"), jar = platform.resolve("android-all.jar"),
                zipOut = platform.resolve("platform-res.zip");
        // The reduced platform zip is built only once and is not refreshed while it exists. It
        // keeps just resources.arsc and the manifest, which is all that aapt's -I option reads
        // here.
        if (Files.exists(jar) && !Files.exists(zipOut)) {
            try (ZipFile zip = new ZipFile(jar.toFile());
                 ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipOut))) {
                for (String n : List.of("resources.arsc", "AndroidManifest.xml")) {
                    ZipEntry e = zip.getEntry(n);
                    if (e == null) continue;
                    zos.putNextEntry(new ZipEntry(n));
                    try (InputStream in = zip.getInputStream(e)) {
                        in.transferTo(zos);
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Each nested jar is read as a stream from inside the archive, so nothing is unpacked to a
     * temporary file.
     */
    static void extractClasses(Path aar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry je;
                        while ((je = jar.getNextEntry()) != null) {
                            if (je.isDirectory()) continue;
                            String jn = je.getName();
                            // The per-jar manifest and signature files are dropped, so the merged
                            // folder carries none of them.
                            if (jn.equals("META-INF/MANIFEST.MF") || jn.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                            Path dest = classes.resolve(jn);
                            Files.createDirectories(dest.getParent());
                            // Service files are appended with a newline separator, so every jar's
                            // provider lines survive. Any other duplicate path is replaced by the
                            // jar read later.
                            if (jn.startsWith("META-INF/services/") && Files.exists(dest)) {
                                byte[] more = jar.readAllBytes();
                                Files.write(dest, ("\n" + new String(more, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                                        StandardOpenOption.APPEND);
                            } else {
                                // Copying from the ZipInputStream reads only up to the end of the
                                // current entry.
                                Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Rewrites AAPT2-only syntax into what aapt v1 reads. */
    static void rewriteRes(Path res) throws IOException {
        // Two passes are needed because a macro may be defined in one file and used in another.
        // All definitions are collected before any file is rewritten.
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new LinkedHashMap<>();
        // The trailing whitespace is part of the match, so removing a definition leaves no blank
        // gap.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            String s = Files.readString(f);
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String s = Files.readString(f), o = s;
            // Any folder whose name starts with values counts, for example values-v21.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            s = macro.matcher(s).replaceAll("");
            if (s.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            if (values) {
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // The format is dropped from android: attributes in both attribute orders, so only
                // the name remains.
                s = s.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                s = s.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                // A dimen whose text ends in % is rewritten as a generic item of type dimen.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            } else {
                // In layouts and other non-values files, @id/ becomes @+id/ so that aapt declares
                // the id where it is used.
                s = s.replace("=\"@id/", "=\"@+id/");
            }
            // Files are written only if changed, so untouched files keep their timestamps.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    // ---- aapt ----

    static void aapt(Path appTarget, Path libsTarget, String manifest, String res, String pkg,
                     String extraPackages, String skipPackages) throws Exception {
        Path gen = appTarget.resolve("generated-sources/r"), android = appTarget.resolve("android");
        Files.createDirectories(gen);
        Files.createDirectories(android);
        List<Path> aarDirs = list(libsTarget.resolve("aar-res"), "");
        // --auto-add-overlay lets each later -S folder add resources instead of only overriding
        // them. Archive resource folders follow the app's in sorted order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest, "-I", libsTarget.resolve("platform/platform-res.zip").toString(), "-S", res));
        for (Path d : aarDirs) if (Files.isDirectory(d.resolve("res"))) cmd.addAll(List.of("-S", d.resolve("res").toString()));
        // Assets are looked for beside the res folder.
        Path appAssets = Paths.get(res).getParent().resolve("assets");
        if (Files.isDirectory(appAssets)) cmd.addAll(List.of("-A", appAssets.toString()));
        cmd.addAll(List.of("-m", "-J", gen.toString(), "--output-text-symbols", android.toString(),
                "-F", android.resolve("resources.ap_").toString()));
        if (!extraPackages.isEmpty()) cmd.addAll(List.of("--extra-packages", extraPackages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt run throws before the symbol file is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The merged symbols: "int type name value" and "int[] styleable name { ... }".
        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            // The line is split into at most four fields so a styleable value like { 0x1, 0x2 }
            // stays whole. For example, "int string app_name 0x7f0b0001" maps string/app_name to
            // 0x7f0b0001.
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + "/" + f[2], f[3]);
        }
        // The app package and the extra packages already get R classes from aapt itself, so they
        // are skipped along with SKIP_PACKAGES.
        Set<String> skip = new HashSet<>(Arrays.asList(skipPackages.split(":")));
        skip.add(pkg);
        skip.addAll(Arrays.asList(extraPackages.split(":")));
        // package -> type -> name -> declared kind ("int" or "int[]")
        Map<String, TreeMap<String, TreeMap<String, String>>> libs = new TreeMap<>();
        for (Path d : aarDirs) {
            Path rtxt = d.resolve("R.txt"), pfile = d.resolve("package");
            if (!Files.exists(rtxt) || !Files.exists(pfile)) continue;
            String lp = Files.readString(pfile).trim();
            // Archives that declare the same package are merged into one R class.
            if (lp.isEmpty() || skip.contains(lp)) continue;
            var types = libs.computeIfAbsent(lp, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 3) continue;
                // Only the declared kind is kept from the library's R.txt. The library's own value
                // is replaced by the merged one below.
                types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[0]);
            }
        }
        for (var e : libs.entrySet()) {
            StringBuilder sb = new StringBuilder("/* Written by tools/AarPrep.java from the library's R.txt and the merged resource table. */\n");
            sb.append("package ").append(e.getKey()).append(";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (var n : t.getValue().entrySet()) {
                    String v = merged.get(t.getKey() + "/" + n.getKey());
                    boolean array = n.getValue().equals("int[]");
                    // A symbol absent from the merged table becomes 0, or { } for an array, so the
                    // generated class still compiles.
                    if (v == null) v = array ? "{ }" : "0";
                    sb.append("    public static final ").append(array ? "int[] " : "int ").append(n.getKey())
                            .append(" = ").append(v).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            String text = sb.toString();
            // The file is written only when the text differs, so an unchanged R.java keeps its
            // timestamp.
            if (!Files.exists(out) || !Files.readString(out).equals(text)) Files.writeString(out, text);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each folder is empty by the
            // time it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
