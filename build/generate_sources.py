#!/usr/bin/env python3
"""Copies src/main/java, less the files named in build/excluded-sources.txt, and stubs/java to TARGET/main-src,
then runs Debian's aapt over src/main/res and the AARs' resources (build/android-libs/target/aar-res).

Writes the R classes into TARGET/main-src, the resource APK to TARGET/resources.ap_, and the
Robolectric configuration (com/android/tools/test_config.properties) into TARGET/test-classes.
For the stand-in content server (stubs/server) it writes TARGET/contentserver-hosts, a hosts file
that points the app's hosts at 127.0.0.1, and the server's key store and the matching trust store.
Usage: aapt.py ROOT TARGET"""
import os
import re
import shutil
import socket
import subprocess
import sys

root, target = sys.argv[1], sys.argv[2]
APP_PACKAGE = "fi.keskisuomalainen.areader"
EXTRA = ["fi.selbenix.maggio", "fi.selbenix.maggio.library.standalone", "fi.selbenix.common", "fi.selbenix.editions"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

manifest = os.path.join(root, "src/main/AndroidManifest.xml")
aar_root = os.path.join(root, "build/android-libs/target/aar-res")
res_dirs = [os.path.join(root, "src/main/res")]
packages = list(EXTRA)
for name in sorted(os.listdir(aar_root)):
    base = os.path.join(aar_root, name)
    if os.path.isdir(os.path.join(base, "res")):
        res_dirs.append(os.path.join(base, "res"))
    r_txt = os.path.join(base, "R.txt")
    if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(base, "AndroidManifest.xml"), encoding="utf-8") as fh:
            package = re.search(r'package="([^"]+)"', fh.read()).group(1)
        if package not in packages:
            packages.append(package)

java_out = os.path.join(target, "main-src")
shutil.rmtree(java_out, ignore_errors=True)
# Classes left from an earlier build would shadow the sources (the build is not incremental).
shutil.rmtree(os.path.join(target, "classes"), ignore_errors=True)
# maven-compiler-plugin would delete the classes that javac made last time, even where kotlinc makes them now.
shutil.rmtree(os.path.join(target, "maven-status"), ignore_errors=True)
with open(os.path.join(root, "build/excluded-sources.txt"), encoding="utf-8") as fh:
    excluded = {line.strip() for line in fh if line.strip()}
java_root = os.path.join(root, "src/main/java")
for folder, _, files in os.walk(java_root):
    for name in files:
        relative = os.path.relpath(os.path.join(folder, name), java_root)
        if relative not in excluded:
            os.makedirs(os.path.join(java_out, os.path.dirname(relative)), exist_ok=True)
            shutil.copy2(os.path.join(folder, name), os.path.join(java_out, relative))
# The stand-ins for outside code (stubs/java, see the README) compile with the app.
stubs = os.path.join(root, "stubs/java")
if os.path.isdir(stubs):
    shutil.copytree(stubs, java_out, dirs_exist_ok=True)
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-J", java_out, "-F", apk, "--extra-packages", ":".join(packages)]
assets = os.path.join(root, "src/main/assets")
if os.path.isdir(assets):
    command += ["-A", assets]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

config_dir = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as fh:
    fh.write("android_resource_apk=%s\n" % apk)
    fh.write("android_merged_manifest=%s\n" % manifest)
    fh.write("android_custom_package=%s\n" % APP_PACKAGE)

# The app's hosts, served by the stand-in content server on this machine.
HOSTS = ["appdata.example", "appdata.provider.example", "appdata.vendor.example", "appdata.adserver.example",
         "newsprovider.example", "api.example", "author.example"]
hosts_file = os.path.join(target, "contentserver-hosts")
key_store = os.path.join(target, "contentserver-keystore.p12")
trust_store = os.path.join(target, "contentserver-truststore.p12")
hosts = "127.0.0.1 localhost %s %s\n::1 localhost\n" % (socket.gethostname(), " ".join(HOSTS))
old_hosts = open(hosts_file, encoding="utf-8").read() if os.path.isfile(hosts_file) else None
if hosts != old_hosts or not os.path.isfile(trust_store):
    for path in (key_store, trust_store):
        if os.path.exists(path):
            os.remove(path)
    keytool = ["keytool", "-storepass", "changeit", "-storetype", "PKCS12", "-noprompt"]
    subprocess.run(keytool + ["-genkeypair", "-alias", "contentserver", "-keyalg", "RSA", "-keysize", "2048",
                              "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-keystore", key_store,
                              "-ext", "SAN=" + ",".join(["dns:" + h for h in HOSTS] + ["ip:127.0.0.1"])],
                   check=True, capture_output=True)
    certificate = subprocess.run(keytool + ["-exportcert", "-rfc", "-alias", "contentserver", "-keystore", key_store],
                                 check=True, capture_output=True).stdout
    subprocess.run(keytool + ["-importcert", "-alias", "contentserver", "-keystore", trust_store],
                   input=certificate, check=True, capture_output=True)
    with open(hosts_file, "w", encoding="utf-8") as fh:
        fh.write(hosts)
