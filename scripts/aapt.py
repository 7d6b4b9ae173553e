#!/usr/bin/env python3
"""Android resources for the Maven build, with Debian's aapt2 (see README).

Unpacks the AARs that Maven copied to target/aars, compiles their res/ and src/main/res, links them
against Debian's framework-res.apk with the ids of the committed R classes kept (--stable-ids), writes
the library R classes to target/generated-sources/r and the file through which Robolectric finds the
linked resources.
"""
import os, re, shutil, subprocess, sys, zipfile, xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
aar_dir, unpacked, work = (os.path.join(target, d) for d in ("aars", "aar", "aapt"))
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")

def run(*cmd):
    subprocess.run(cmd, check=True)

for d in (unpacked, work, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

# AARs: keep the classes, the resources and the manifest (for the package name).
packages, flats = [], []
for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
    if not name.endswith(".aar"):
        continue
    out = os.path.join(unpacked, name[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
        for entry in z.namelist():
            if entry in ("classes.jar", "R.txt", "AndroidManifest.xml") or entry.startswith(("res/", "libs/")):
                z.extract(entry, out)
    res = os.path.join(out, "res")
    if os.path.isdir(res) and any(os.scandir(res)):
        flat = os.path.join(work, name[:-4] + ".zip")
        run("aapt2", "compile", "--dir", res, "-o", flat)
        flats.append(flat)
        packages.append(ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package"))

# android:attr/lStar (API 31) is missing from API 29's framework-res: a tiny package named "android"
# declares it with SDK 35's id.
shim = os.path.join(work, "shim")
os.makedirs(os.path.join(shim, "res", "values"))
with open(os.path.join(shim, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(os.path.join(shim, "res", "values", "attrs.xml"), "w") as f:
    f.write('<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n')
run("aapt2", "compile", "--dir", os.path.join(shim, "res"), "-o", os.path.join(work, "shim.zip"))
run("aapt2", "link", "-x", "--manifest", os.path.join(shim, "AndroidManifest.xml"),
    os.path.join(work, "shim.zip"), "-o", os.path.join(work, "shim.apk"))

# Stable ids from the committed R classes (a field's "_" is a "." in a style's name).
ids = {}
for rel in ("com/eldario/tv/R.java", "androidx/recyclerview/R.java"):
    kind = None
    for line in open(os.path.join(root, "src", "main", "java", rel)):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            ids[f"com.eldario.tv:{kind}/{name}"] = int(m.group(2))
stable = os.path.join(work, "stable-ids.txt")
with open(stable, "w") as f:
    f.writelines(f"{k} = 0x{v:08x}\n" for k, v in sorted(ids.items()))

app_flat = os.path.join(work, "app.zip")
run("aapt2", "compile", "--dir", os.path.join(root, "src", "main", "res"), "-o", app_flat)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt2", "link", "-I", FRAMEWORK, "-I", os.path.join(work, "shim.apk"), "--manifest", manifest,
       "--auto-add-overlay", "--stable-ids", stable, "--java", gen, "-o", apk]
for flat in flats + [app_flat]:
    cmd += ["-R", flat]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
run(*cmd)

# The two committed R classes stay the R classes.
for rel in ("com/eldario/tv/R.java", "androidx/recyclerview/R.java"):
    os.remove(os.path.join(gen, rel))

# Robolectric (binary resources) finds the linked resources through this file.
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package=com.eldario.tv\n")
