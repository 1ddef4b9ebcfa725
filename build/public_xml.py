#!/usr/bin/env python3
"""Writes values/public.xml pinning each resource that src/main/res holds to the id R.java names.

Usage: public_xml.py RES_DIR OUT_VALUES_DIR R_JAVA...
The R classes' ids are the app's compiled constants; aapt gives the same ids only where public.xml asks.
Every view id of R.java is declared too (aapt reads public.xml before the layouts' @+id).
"""
import glob, os, re, sys

res, out, r_javas = sys.argv[1], sys.argv[2], sys.argv[3:]
VALUE_TAGS = {"string": ["string"], "color": ["color"], "dimen": ["dimen"], "attr": ["attr", "declare-styleable"],
              "array": ["array", "string-array", "integer-array"], "style": ["style"], "bool": ["bool"], "integer": ["integer"]}
values = {}
for path in glob.glob(os.path.join(res, "values*", "*.xml")):
    if os.path.basename(path) == "public.xml":
        continue
    text = open(path, encoding="utf-8").read()
    for kind, tags in VALUE_TAGS.items():
        for tag in tags:
            for name in re.findall(r"<%s\s+name=\"([^\"]+)\"" % tag, text):
                values.setdefault(kind, set()).add(name)
    for name in re.findall(r"<attr\s+name=\"([^\"]+)\"", text):
        values.setdefault("attr", set()).add(name)

def exists(kind, name):
    if kind in VALUE_TAGS:
        if kind == "style":
            return any(s.replace(".", "_") == name for s in values.get("style", ()))
        return name in values.get(kind, ())
    return bool(glob.glob(os.path.join(res, kind + "*", name + ".*")))

def style_name(name):
    return next(s for s in values["style"] if s.replace(".", "_") == name)

lines, ids, kind, seen = [], [], None, set()
for line in (l for r_java in r_javas for l in open(r_java, encoding="utf-8")):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
    if not m or kind == "styleable" or (kind, m.group(1)) in seen:
        continue
    name, value = m.groups()
    seen.add((kind, name))
    if kind == "id":
        ids.append('  <item type="id" name="%s"/>' % name)
    elif not exists(kind, name):
        continue
    lines.append('  <public type="%s" name="%s" id="%s"/>' % (kind, style_name(name) if kind == "style" else name, value))
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(ids + lines) + "\n</resources>\n")
