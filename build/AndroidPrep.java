import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.core.utils.Log;
import com.android.tools.build.jetifier.core.utils.LogLevel;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.*;

/**
 * Android build step for a plain Maven build, run in generate-sources by maven-antrun-plugin as
 * {@code <java sourcefile="build/AndroidPrep.java" fork="true" classpathref="maven.plugin.classpath">}.
 * Args are key=value:
 *   libs=DIR        support AARs/JARs (copied by dependency:copy-dependencies); jetified, classes go to classes=
 *   classes=DIR     gets all library classes + com/android/tools/test_config.properties (javac adds the R classes)
 *   testLibs=DIR    test-only AARs (androidx.test:monitor...): classes.jar unpacked into testLibClasses=DIR
 *   work=DIR        scratch: jetified/, aar/NAME/{res,AndroidManifest.xml}, resources.ap_
 *   manifest=, res=, [assets=,] frameworkRes=, gen=   inputs/outputs of `aapt package` (gen gets R.java files)
 *   extraPackages=a:b   R classes wanted besides the app's and the libraries' (e.g. ru.brivavia)
 *   kae=JAR         kotlin-android-extensions jar: written un-shaded + without its "removed" error
 *                   to work/kotlin-android-extensions-maven.jar for kotlin-maven-plugin's -Xplugin
 */
public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String a : args) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Path work = Files.createDirectories(Path.of(o.get("work")));
        Path classes = Files.createDirectories(Path.of(o.get("classes")));

        // 1. jetify: android.support.* / android.arch.* -> androidx.* / com.google.android.material.*
        //    (normal mode, not "rewritingSupportLib": that mode chokes on the androidx-named META-INF/*.version
        //    files already inside the 28.0.0 jars; normal mode renames classes, R refs, XML and manifest packages)
        Path jet = Files.createDirectories(work.resolve("jetified"));
        Set<FileMapping> maps = new LinkedHashSet<>();
        for (Path p : list(Path.of(o.get("libs")))) maps.add(new FileMapping(p.toFile(), jet.resolve(p.getFileName()).toFile()));
        Log.INSTANCE.setCurrentLevel(LogLevel.valueOf(o.getOrDefault("jetifierLog", "WARNING")));
        long t0 = System.currentTimeMillis();
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false /*reversedMode*/, false /*rewritingSupportLib*/, true /*useFallbackIfTypeIsMissing*/,
                false /*allowAmbiguousPackages*/, false /*stripSignatures*/, null /*dataBindingVersion*/,
                TimestampsPolicy.Companion.getKEEP_PREVIOUS())
            .transform2(maps, true /*copyUnmodifiedLibsAlso*/, false /*skipLibsWithAndroidXReferences*/);
        System.out.println("[AndroidPrep] jetified " + maps.size() + " libraries in " + (System.currentTimeMillis() - t0) + " ms");

        // 2. unpack: classes -> classes dir; res + manifest -> work/aar/NAME; remember each AAR's package (= its R class)
        List<String> resArgs = new ArrayList<>();
        Set<String> pkgs = new LinkedHashSet<>();
        for (Path lib : list(jet)) {
            if (lib.toString().endsWith(".jar")) { unjar(Files.readAllBytes(lib), classes); continue; }
            Path dir = work.resolve("aar").resolve(lib.getFileName().toString().replaceFirst("\\.aar$", ""));
            unaar(lib, dir, classes);
            pkgs.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            if (Files.isDirectory(dir.resolve("res"))) { resArgs.add("-S"); resArgs.add(dir.resolve("res").toString()); }
        }
        // test-only AARs (androidx.test:monitor from Robolectric): classes only, no jetifier
        if (o.containsKey("testLibs")) {
            Path testLibClasses = Files.createDirectories(Path.of(o.get("testLibClasses")));
            for (Path lib : list(Path.of(o.get("testLibs")))) unaar(lib, work.resolve("test-aar").resolve(lib.getFileName()), testLibClasses);
        }

        // 3. aapt: resource apk for Robolectric + R.java for the app package and every library package
        Path manifest = Path.of(o.get("manifest")).toAbsolutePath().normalize(), apk = work.resolve("resources.ap_").toAbsolutePath().normalize();
        String appPkg = manifestPackage(manifest);
        if (o.containsKey("extraPackages")) pkgs.addAll(Arrays.asList(o.get("extraPackages").split(":")));
        pkgs.remove(appPkg);
        Path gen = Files.createDirectories(Path.of(o.get("gen")));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", o.get("frameworkRes"), "-J", gen.toString(), "-F", apk.toString(),
                "-S", Path.of(o.get("res")).toAbsolutePath().normalize().toString()));
        cmd.addAll(resArgs);
        if (o.containsKey("assets") && Files.isDirectory(Path.of(o.get("assets")))) cmd.addAll(List.of("-A", o.get("assets")));
        cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        System.out.println("[AndroidPrep] " + String.join(" ", cmd));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        // 4. Robolectric's build-system API (com/android/tools/test_config.properties on the test class path)
        Path tc = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        Files.writeString(tc, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + appPkg + "\n");

        // 5. kotlin-android-extensions usable by kotlin-maven-plugin
        if (o.containsKey("kae")) patchKae(Path.of(o.get("kae")), work.resolve("kotlin-android-extensions-maven.jar"));
    }

    static List<Path> list(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.filter(p -> p.toString().matches(".*\\.(aar|jar)$")).sorted().collect(Collectors.toList()); }
    }

    static String manifestPackage(Path manifest) throws Exception {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** AAR: classes.jar and libs/*.jar unpacked into classes, everything else (res/, AndroidManifest.xml, R.txt...) into dir. */
    static void unaar(Path aar, Path dir, Path classes) throws Exception {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.isDirectory()) continue;
                byte[] b = z.getInputStream(e).readAllBytes();
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/.*\\.jar")) { unjar(b, classes); continue; }
                Path t = dir.resolve(e.getName());
                Files.createDirectories(t.getParent());
                // aapt2 takes an @id that the layout declares further down; Debian's aapt1 wants @+id there
                if (e.getName().matches("res/layout[^/]*/.*\\.xml")) b = new String(b, "UTF-8").replace("\"@id/", "\"@+id/").getBytes("UTF-8");
                Files.write(t, b);
            }
        }
    }

    static void unjar(byte[] jar, Path dest) throws Exception {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)") || n.endsWith("module-info.class")) continue;
                Path t = dest.resolve(n);
                Files.createDirectories(t.getParent());
                Files.write(t, z.readAllBytes());
            }
        }
    }

    /**
     * The published kotlin-android-extensions jar is built for kotlin-compiler-embeddable (com.intellij relocated to
     * org.jetbrains.kotlin.com.intellij), but kotlin-maven-plugin runs the plain kotlin-compiler; and since 1.8 its
     * registrar first reports "plugin is no longer supported" as a compile error. Undo the relocation, drop that call.
     */
    static void patchKae(Path in, Path out) throws Exception {
        Remapper unshade = new Remapper() {
            @Override public String map(String n) {
                return n.startsWith("org/jetbrains/kotlin/com/intellij/") ? n.substring("org/jetbrains/kotlin/".length()) : n;
            }
        };
        try (ZipFile z = new ZipFile(in.toFile()); ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e : Collections.list(z.entries())) {
                byte[] b = z.getInputStream(e).readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter cw = new ClassWriter(0);
                    ClassVisitor cv = new ClassRemapper(cw, unshade);
                    if (e.getName().endsWith("synthetic/AndroidComponentRegistrar$Companion.class")) cv = new ClassVisitor(Opcodes.ASM8, cv) {
                        @Override public MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] exc) {
                            MethodVisitor mv = super.visitMethod(acc, name, desc, sig, exc);
                            if (!name.equals("reportRemovedError")) return mv;
                            mv.visitCode(); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(0, 2); mv.visitEnd();
                            return null; // drop the original body
                        }
                    };
                    new ClassReader(b).accept(cv, 0);
                    b = cw.toByteArray();
                }
                zo.putNextEntry(new ZipEntry(e.getName()));
                zo.write(b);
                zo.closeEntry();
            }
        }
    }
}
