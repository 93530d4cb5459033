#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar.

Classes (classes.jar and libs/*.jar) go to TARGET/classes; each AAR's res/, R.txt and
AndroidManifest.xml go to TARGET/aar-res/NAME/, with the three rewrites that Debian's aapt 10
needs to read resources made for a newer aapt."""
import io
import os
import re
import shutil
import sys
import zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
shutil.rmtree(res_root, ignore_errors=True)
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as fh:
                fh.write(jar.read(entry))


def rewrite(path, text):
    if path.endswith(".xml"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
        text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
        if "/layout" in path:
            text = text.replace('"@id/', '"@+id/')
    return text


for name in sorted(os.listdir(os.path.join(target, "aar"))):
    if not name.endswith(".aar"):
        continue
    dest = os.path.join(res_root, name[:-4])
    with zipfile.ZipFile(os.path.join(target, "aar", name)) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(aar.read(entry))
            elif entry in ("R.txt", "AndroidManifest.xml") or (entry.startswith("res/") and not entry.endswith("/")):
                out = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = aar.read(entry)
                if entry.startswith("res/") and entry.endswith(".xml"):
                    data = rewrite(entry, data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as fh:
                    fh.write(data)
