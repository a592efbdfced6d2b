#!/usr/bin/env python3
"""Android part of the Maven build, run at generate-sources: python3 build/android_res.py TARGET_DIR

- unpacks the AARs that maven-dependency-plugin copied (target/aars, target/test-aars) and puts
  their classes in target/classes (test AARs in target/test-classes);
- merges the app's manifest with the libraries' <application> children and permissions;
- compiles and links the libraries' and the app's resources with Debian's aapt2 into
  target/android/resources.ap_, keeping the ids of the hand-written src/main/java/.../R.java
  (fails when the linked ids differ from it);
- writes each library's R class at the linked ids into target/generated-sources/r.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PKG = "com.pelnonor.student"
MAIN = os.path.join(ROOT, "src", "main")
R_JAVA = os.path.join(MAIN, "java", *PKG.split("."), "R.java")
WORK = os.path.join(TARGET, "android")
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
ET.register_namespace("android", ANDROID)


def run(*cmd):
    subprocess.run(cmd, check=True)


def unpack(aar, classes_dir):
    """Unzips an AAR once and its jars into classes_dir; returns the unpacked folder."""
    out = os.path.join(WORK, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            zipfile.ZipFile(jar).extractall(classes_dir)
    return out


def inline_macros(res, dest):
    """Debian's aapt2 has no <macro>: copies res to dest with every @macro/NAME replaced by its value."""
    shutil.copytree(res, dest)
    macros, files = {}, glob.glob(os.path.join(dest, "*", "*.xml"))
    pattern = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    for f in files:
        text = open(f, encoding="utf-8").read()
        if "<macro" in text:
            macros.update(pattern.findall(text))
            open(f, "w", encoding="utf-8").write(pattern.sub("", text))
    ref = re.compile(r"@macro/([\w.]+)")
    for f in files:
        text = open(f, encoding="utf-8").read()
        while "@macro/" in text:
            text = ref.sub(lambda m: macros[m.group(1)], text)
        open(f, "w", encoding="utf-8").write(text)


def compile_res(name, res):
    out = os.path.join(WORK, "res", name + ".zip")
    if not os.path.isfile(out) or name == "app":
        src = os.path.join(WORK, "res", name)
        shutil.rmtree(src, ignore_errors=True)
        inline_macros(res, src)
        run("aapt2", "compile", "--dir", src, "-o", out)
    return out


def merge_manifest(libs):
    tree = ET.parse(os.path.join(MAIN, "AndroidManifest.xml"))
    root, app = tree.getroot(), tree.getroot().find("application")
    perms = {p.get(f"{{{ANDROID}}}name") for p in root.findall("uses-permission")}
    for lib in libs:
        lib_root = ET.parse(os.path.join(lib, "AndroidManifest.xml")).getroot()
        for p in lib_root.findall("uses-permission"):
            if p.get(f"{{{ANDROID}}}name") not in perms:
                perms.add(p.get(f"{{{ANDROID}}}name"))
                root.insert(0, p)
        lib_app = lib_root.find("application")
        for child in list(lib_app) if lib_app is not None else []:
            app.append(child)
    for el in root.iter():
        for key in [k for k in el.attrib if k.startswith(f"{{{TOOLS}}}")]:
            del el.attrib[key]
    out = os.path.join(WORK, "AndroidManifest.xml")
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", PKG)
    open(out, "w", encoding="utf-8").write(text)
    return out


def hand_written_ids():
    """(type, field) -> value from R.java."""
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m and m.group(1) != "R":
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def read_symbols(path):
    """R.txt lines 'int type name value' -> {(type, name): (java type, value)}."""
    out = {}
    for line in open(path, encoding="utf-8"):
        jtype, kind, name, value = line.rstrip("\n").split(" ", 3)
        out[(kind, name)] = (jtype, value)
    return out


def write_library_r(package, entries, linked):
    kinds = {}
    for key in entries:
        if key in linked:
            kinds.setdefault(key[0], []).append((key[1],) + linked[key])
    lines = [f"package {package};", "", "public final class R {"]
    for kind in sorted(kinds):
        lines.append(f"  public static final class {kind} {{")
        for name, jtype, value in sorted(kinds[kind]):
            lines.append(f"    public static {jtype} {name} = {value};")
        lines.append("  }")
    lines.append("}")
    out = os.path.join(TARGET, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    os.makedirs(os.path.join(WORK, "res"), exist_ok=True)
    for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        unpack(aar, os.path.join(TARGET, "test-classes"))
    libs = [unpack(aar, os.path.join(TARGET, "classes"))
            for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))]
    manifest = merge_manifest(libs)

    ids = hand_written_ids()
    stable = os.path.join(WORK, "stable-ids.txt")
    with open(stable, "w", encoding="utf-8") as f:
        for (kind, field), value in sorted(ids.items()):
            name = field.replace("_", ".") if kind == "style" else field
            f.write(f"{PKG}:{kind}/{name} = {value}\n")

    zips = [compile_res(os.path.basename(lib), os.path.join(lib, "res"))
            for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    zips.append(compile_res("app", os.path.join(MAIN, "res")))
    symbols = os.path.join(WORK, "R.txt")
    cmd = ["aapt2", "link", "-o", os.path.join(WORK, "resources.ap_"),
           "-I", os.path.join(TARGET, "android-all-14.jar"), "--manifest", manifest,
           "-A", os.path.join(MAIN, "assets"), "--auto-add-overlay", "--non-final-ids",
           "--no-version-vectors", "--min-sdk-version", "24", "--target-sdk-version", "34",
           "--stable-ids", stable, "--output-text-symbols", symbols]
    for z in zips:
        cmd += ["-R", z]
    run(*cmd)

    linked = read_symbols(symbols)
    wrong = [f"R.{kind}.{field}: R.java {value}, linked {linked.get((kind, field), ('', 'none'))[1]}"
             for (kind, field), value in sorted(ids.items())
             if linked.get((kind, field), ("", ""))[1] != value]
    if wrong:
        sys.exit("linked ids differ from R.java:\n" + "\n".join(wrong))

    packages = {}
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt):
            package = ET.parse(os.path.join(lib, "AndroidManifest.xml")).getroot().get("package")
            packages.setdefault(package, set()).update(read_symbols(r_txt))
    for package, entries in packages.items():
        write_library_r(package, entries, linked)


main()
