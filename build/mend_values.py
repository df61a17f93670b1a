#!/usr/bin/env python3
"""Mends a copy of an AAR's res folder so that Debian's aapt reads it (see resources.sh).

- <id name=.../> becomes <item type="id" name=.../>;
- <macro> resources are dropped and each @macro/NAME reference is replaced by the macro's value;
- android:lStar and the folders for API 30 and newer (newer than Debian's framework) are dropped;
- an android: attribute keeps no format of its own; a dimen given in % is declared a fraction;
- an attribute declared twice in one declare-styleable keeps its first declaration;
- a layout's @id/ reference becomes @+id/, so that ids declared later in the file resolve.
"""
import os
import re
import shutil
import sys

res = sys.argv[1]
# Folders for API 30 and newer refer to framework resources that Debian's framework lacks.
for d in os.listdir(res):
    if re.search(r"-v(3\d|[4-9]\d)\b", d):
        shutil.rmtree(os.path.join(res, d))
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
texts = {}
for path in files:
    with open(path, encoding="utf-8") as f:
        texts[path] = f.read()

macros = {}
for text in texts.values():
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = value.strip()


def dedupe(match):
    seen = set()

    def keep(attr):
        name = attr.group(1)
        if name in seen:
            return ''
        seen.add(name)
        return attr.group(0)
    return re.sub(r'<attr\b[^>]*\bname="([^"]+)"[^>]*/>', keep, match.group(0))


for path, text in texts.items():
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<macro\b[^>]*>.*?</macro>|<macro\b[^>]*/>', '', new, flags=re.S)
    for _ in range(3):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
    new = re.sub(r'\s*android:lStar="[^"]*"', '', new)
    new = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, new, flags=re.S)
    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
    new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
    if os.sep + "layout" in path:
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)
