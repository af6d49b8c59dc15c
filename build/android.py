#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and Debian's aapt (v1) is the resource compiler here, so this:
 1. unpacks each AAR (copied to target/aar) and its classes.jar into target/classes;
 2. copies each AAR's res/ with the rewrites aapt v1 needs (shared/BUILD-NOTES.md);
 3. runs aapt once: the resource APK that Robolectric reads, and the libraries' R classes in
    target/generated-sources/r (the app's own R is src/main/java/ru/eltarex/brodyn/R.java);
 4. writes com/android/tools/test_config.properties so that Robolectric finds them.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
AAR = os.path.join(TARGET, "aar")
UNPACKED = os.path.join(TARGET, "aar-unpacked")
LIB_RES = os.path.join(TARGET, "aar-res")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
APK = os.path.join(TARGET, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(lib):
    jars = [os.path.join(lib, "classes.jar")]
    libs = os.path.join(lib, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in filter(os.path.exists, jars):
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith(".class") and not name.startswith("META-INF/"):
                    z.extract(name, os.path.join(TARGET, "classes"))


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def rewrite_values(text, macros):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item name="\1" type="dimen">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r"name=\"([^\"]+)\"", a.group(0)).group(1)
            if not name.startswith("android:"):
                return a.group(0)
            if name in seen:
                return ""
            seen.add(name)
            return re.sub(r"\s+format=\"[^\"]*\"", "", a.group(0))
        return re.sub(r"<attr [^>]*/>", attr, m.group(0))
    text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", styleable, text, flags=re.S)
    return expand_macros(text, macros)


def expand_macros(text, macros):
    for _ in range(5):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    return text


def copy_res(lib, dest, macros):
    src = os.path.join(lib, "res")
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path, out = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = expand_macros(text, macros).replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(text)


def main():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    libs = []
    for name in sorted(os.listdir(AAR)):
        lib = os.path.join(UNPACKED, name[:-len(".aar")])
        with zipfile.ZipFile(os.path.join(AAR, name)) as z:
            z.extractall(lib)
        libs.append(lib)
    macros = {}
    for lib in libs:
        values = os.path.join(lib, "res", "values", "values.xml")
        if os.path.exists(values):
            for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", open(values, encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2).strip()
    shutil.rmtree(LIB_RES, ignore_errors=True)
    shutil.rmtree(R_DIR, ignore_errors=True)
    res_dirs, packages = [], []
    for lib in libs:
        unpack_classes(lib)
        manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r"package=\"([^\"]+)\"", manifest).group(1))
        if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res")):
            dest = os.path.join(LIB_RES, os.path.basename(lib))
            copy_res(lib, dest, macros)
            res_dirs += ["-S", dest]
    os.makedirs(R_DIR)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
                    "-S", os.path.join(BASE, "src", "main", "res"), *res_dirs, "-I", FRAMEWORK,
                    "-F", APK, "-J", R_DIR, "--extra-packages", ":".join(packages)], check=True)
    os.remove(os.path.join(R_DIR, "ru", "eltarex", "brodyn", "R.java"))
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n"
                "android_custom_package=ru.eltarex.brodyn\n")


if __name__ == "__main__":
    sys.exit(main())
