#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): puts the AARs' classes on the class paths,
links the app's and the libraries' resources with Debian's aapt (aapt1), keeps the committed
R.java as the app's R, and points Robolectric at the linked resources.
Usage: link_res.py <project dir> <target dir>"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = os.path.join(base, "src/main/java/in/obvelin/app/R.java")
GEN = os.path.join(target, "generated-sources/r")
WORK = os.path.join(target, "aapt")


def unpack_classes(aar_dir, out):
    """Each AAR's classes.jar and libs/*.jar, unzipped into a class folder."""
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                        for entry in jar.namelist():
                            if entry.endswith("/") or entry.startswith("META-INF/MANIFEST"):
                                continue
                            path = os.path.join(out, entry)
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            with open(path, "wb") as f:
                                f.write(jar.read(entry))


def skipped(folder):
    """Translations and folders for API levels above the framework's 29 are left out."""
    if re.search(r"-(?:[a-z]{2}|b\+[^-]+)(?:-r[A-Z]{2})?(?=-|$)", folder):
        return True
    v = re.search(r"-v(\d+)$", folder)
    return v is not None and int(v.group(1)) > 29


def rewrite(text, folder, macros):
    """The parts of today's AAR resources that aapt1 rejects, in forms it takes."""
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    if folder.startswith("values"):
        text = re.sub(r"<macro [^>]*>.*?</macro>", "", text, flags=re.S)
        text = re.sub(r"<id name=", '<item type="id" name=', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)
        text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    elif folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_library_res(aar, out):
    """Copies an AAR's res/ into out, rewritten; returns its package, or None without res/."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        macros = {}
        for n in names:
            if n.startswith("res/values/"):
                for k, v in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', z.read(n).decode(), re.S):
                    macros[k] = v.strip()
        for n in names:
            folder = n.split("/")[1]
            if skipped(folder):
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                data = rewrite(data.decode(), folder, macros).encode()
            path = os.path.join(out, n[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        return re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)


def app_ids():
    """(type, name, id) of each resource in the committed R.java."""
    out, kind = [], None
    for line in open(APP_R):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (\d+);", line)
        if m:
            out.append((kind, m.group(1), int(m.group(2))))
    return out


def aapt(*args):
    run = subprocess.run(["aapt", *args], capture_output=True, text=True)
    if run.returncode:
        sys.exit(run.stderr[-3000:])


def main():
    unpack_classes(os.path.join(target, "aar"), os.path.join(target, "classes"))
    unpack_classes(os.path.join(target, "aar-test"), os.path.join(target, "test-classes"))
    shutil.rmtree(WORK, ignore_errors=True)

    # android:lStar and android:dataExtractionRules (API 31) are missing from API 29's framework:
    # a stub "android" package holds them, with their ids in android-all 15.
    stub = os.path.join(WORK, "lstar")
    os.makedirs(os.path.join(stub, "res/values"))
    with open(os.path.join(stub, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    with open(os.path.join(stub, "res/values/public.xml"), "w") as f:
        f.write('<resources><attr name="lStar" format="float"/><attr name="dataExtractionRules" format="reference"/>'
                '<public type="attr" name="dataExtractionRules" id="0x0101063e"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>')
    aapt("package", "-f", "-x", "-M", stub + "/AndroidManifest.xml", "-S", stub + "/res",
         "-I", FRAMEWORK, "-F", stub + "/lstar.apk")

    # The app's res/ with a public.xml that pins each id R.java gives.
    app_res = os.path.join(WORK, "app")
    shutil.copytree(os.path.join(base, "src/main/res"), app_res)
    ids = app_ids()
    with open(os.path.join(app_res, "values/public.xml"), "w") as f:
        f.write("<resources>\n")
        for kind, name, value in ids:
            if kind == "id":
                f.write('<item type="id" name="%s"/>\n' % name)
            f.write('<public type="%s" name="%s" id="0x%08x"/>\n'
                    % (kind, name.replace("_", ".") if kind == "style" else name, value))
        f.write("</resources>\n")

    res_dirs, packages = [], []
    order = ["material", "appcompat-1", "appcompat-resources", "core-1"]
    aars = sorted(glob.glob(os.path.join(target, "aar/*.aar")),
                  key=lambda a: next((i for i, o in enumerate(order) if os.path.basename(a).startswith(o)), 99))
    for aar in aars:
        out = os.path.join(WORK, os.path.basename(aar)[:-4])
        package = copy_library_res(aar, out)
        if package:
            res_dirs += ["-S", out]
            packages.append(package)

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    aapt("package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
         "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", app_res, *res_dirs,
         "-I", FRAMEWORK, "-I", stub + "/lstar.apk", "--extra-packages", ":".join(packages),
         "-J", GEN, "-F", os.path.join(target, "resources.ap_"))

    # aapt's R for the app must agree with the committed one, which stays the app's R.
    generated = os.path.join(GEN, "in/obvelin/app/R.java")
    text = open(generated).read()
    for kind, name, value in ids:
        if not re.search(r"class %s \{[^}]*int %s=0x%08x;" % (kind, name, value), text):
            sys.exit("aapt gave %s.%s another id than R.java's %d" % (kind, name, value))
    os.remove(generated)

    config = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=in.obvelin.app\n"
                % (os.path.join(target, "resources.ap_"), os.path.join(base, "src/main/AndroidManifest.xml")))


main()
